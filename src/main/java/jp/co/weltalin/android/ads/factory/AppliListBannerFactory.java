package jp.co.weltalin.android.ads.factory;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import jp.co.weltalin.android.ads.adcomponent.AdWebView;
import jp.co.weltalin.android.ads.data.AppliListBannerData;
import jp.co.weltalin.android.ads.util.BrowserUtil;
import jp.co.weltalin.android.ads.util.DisplayUtil;
import jp.co.weltalin.android.ads.util.Logger;

/**
 * AppliListBannerData格納オブジェクトからViewを生成するクラス
 *
 */
public class AppliListBannerFactory {

    private Context context = null;

    private AppliListBannerData bannerData = null;

    /**
     * Forwarded as the third argument of BrowserUtil.startBrowserActivity for info-scheme links;
     * AdViewFactory fills it from extraKey.
     */
    private String targetEntryPoint = null;

    /**
     * コンストラクタ
     *
     * @param context
     *            Viewが必要とする起動コンテキスト
     * @param emgAdData
     *            表示に必要なデータ
     * @param targetEntryPoint
     *            ブラウザActivityに渡す値
     */
    public AppliListBannerFactory(Context context, AppliListBannerData emgAdData, String targetEntryPoint) {
        this.context = context;
        this.bannerData = emgAdData;
        this.targetEntryPoint = targetEntryPoint;
    }

    /**
     * バナーViewの生成を行うメソッド
     *
     * @return バナーViewのインスタンス
     */
    public View build() {
        // Null data or a non-ad status returns null instead of a view.
        if (bannerData == null) {
            return null;
        }
        if (!isAd(bannerData.getStatus())) {
            return null;
        }

        AdWebView webView = new AdWebView(context);
        webView.setWebViewClient(createWebViewClient());
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setLayoutParams(createLayoutParams(context, bannerData.getWidth(), bannerData.getHeight()));
        // The starting zoom is density times 100 percent, for example 300 at density 3.0.
        webView.setInitialScale((int) (DisplayUtil.getDensity(context) * 100));
        webView.setVerticalScrollbarOverlay(true);
        webView.loadDataWithBaseURL(null, bannerData.getHtml(), "text/html", "utf-8", null);

        return webView;
    }

    private boolean isAd(String status) {
        Logger.debug("AD status is : " + (status == null ? "null" : status));

        // Null and any value other than exactly "isad" make build return null.
        if (status == null) {
            return false;
        } else if (status.equals("isad")) {
            return true;
        }
        return false;
    }

    private WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every tap returns true, so the WebView never loads a URL itself; only the info
                // schemes go through the browser activity.
                if (isYdnInfoUrl(url)) {
                    String httpUrl = toHttpUrl(url);

                    try{
                        // BrowserActivity起動を試みる
                        BrowserUtil.startBrowserActivity(context, httpUrl, targetEntryPoint);

                    } catch (ActivityNotFoundException e) {
                        Logger.warn("Failed to open YJAdSdkBrowserActivity. Please check your AndroidManifest.xml.");

                        // 見つからなければフォールバック起動（外部ブラウザアプリ起動)なコード
                        openUrl(context, httpUrl);
                    }
                } else {
                    // アプリや外部ブラウザを立ち上げたい処理
                    openUrl(context, url);
                }
                return true;
            }
        };
    }

    private boolean isYdnInfoUrl(String url) {
        return url.matches("^ydninfos://.*$") || url.matches("^ydninfo://.*$");
    }

    private String toHttpUrl(String url) {
        return url.replace("ydninfos://", "https://").replace("ydninfo://", "http://");
    }

    private void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setAction(Intent.ACTION_VIEW);
        // NEW_TASK lets a non-Activity Context start the viewer; when nothing can open the URL,
        // the tap is only logged.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.warn("No app can open the link : " + url);
        }
    }

    private FrameLayout.LayoutParams createLayoutParams(Context context, int emualWidth,
            int emualHeight) {

        // XML redefined With value
        double xmlr_width = -1;
        // A width of 0 or more is multiplied by density (360 at 3.0 gives 1080 px); a negative
        // width stays -1, which is MATCH_PARENT.
        if (isValidSize(emualWidth)) {
            xmlr_width = emualWidth * (double) DisplayUtil.getDensity(context);
        }

        // XML redefined Height value
        double xmlr_height = 50.0 * DisplayUtil.getDensity(context);
        // A negative height uses the 50-unit default (150 px at density 3.0); any height of 0 or
        // more replaces it.
        if (isValidSize(emualHeight)) {
            xmlr_height = emualHeight * (double) DisplayUtil.getDensity(context);
        }

        // Truncating casts drop fractions: 33 at density 1.5 gives 49.5, which becomes 49 px.
        return new FrameLayout.LayoutParams((int) xmlr_width, (int) xmlr_height);
    }

    private boolean isValidSize(int size) {
        return size >= 0;
    }

}
