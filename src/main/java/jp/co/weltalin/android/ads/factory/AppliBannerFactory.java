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
import jp.co.weltalin.android.ads.data.AppliBannerData;
import jp.co.weltalin.android.ads.util.BrowserUtil;
import jp.co.weltalin.android.ads.util.DisplayUtil;
import jp.co.weltalin.android.ads.util.Logger;

/**
 * AppliBannerData格納オブジェクトからViewを生成するクラス
 *
 */
public class AppliBannerFactory {

    private Context context = null;

    private AppliBannerData bannerData = null;

    /**
     * Passed to the browser activity for info-scheme links; AdViewFactory fills it from its
     * extraKey argument.
     */
    private String bCookie = null;

    /**
     * コンストラクタ
     *
     * @param context
     *            Viewが必要とする起動コンテキスト
     * @param emgAdData
     *            表示に必要なデータ
     * @param bCookie
     *            ブラウザActivityに渡すbcookie
     */
    public AppliBannerFactory(Context context, AppliBannerData emgAdData, String bCookie) {
        this.context = context;
        this.bannerData = emgAdData;
        this.bCookie = bCookie;
    }

    /**
     * バナーViewの生成を行うメソッド
     *
     * @return バナーViewのインスタンス
     */
    public View build() {
        // Missing data or a non-ad status gives null, so callers must handle a null view.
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
        // The initial scale is a percentage equal to density times 100; at density 2.0 the WebView
        // starts at 200.
        webView.setInitialScale((int) (DisplayUtil.getDensity(context) * 100));
        webView.setVerticalScrollbarOverlay(true);
        // The HTML is loaded as UTF-8 text/html with a null base URL and no history URL.
        webView.loadDataWithBaseURL(null, bannerData.getHtml(), "text/html", "utf-8", null);

        return webView;
    }

    private boolean isAd(String status) {
        Logger.debug("AD status is : " + (status == null ? "null" : status));

        // Only the exact string "isad" counts as an ad; null and every other value give false.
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
                // Returning true below means the WebView never loads a tapped URL itself; each tap
                // leaves the banner.
                if (isYdnInfoUrl(url)) {
                    String httpUrl = toHttpUrl(url);

                    // Only ActivityNotFoundException triggers the fallback; any other exception
                    // from startBrowserActivity propagates.
                    try{
                        // BrowserActivity起動を試みる
                        BrowserUtil.startBrowserActivity(context, httpUrl, bCookie);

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
        // NEW_TASK allows the start from a Context that is not an Activity; if no app can handle
        // the URL, the tap is only logged.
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
        // A non-negative width is scaled by density: 320 at density 2.0 gives 640 px. A negative
        // width leaves -1, the value of MATCH_PARENT.
        if (isValidSize(emualWidth)) {
            xmlr_width = emualWidth * (double) DisplayUtil.getDensity(context);
        }

        // XML redefined Height value
        double xmlr_height = 50.0 * DisplayUtil.getDensity(context);
        // A negative height falls back to 50 times density, which is 100 px at density 2.0. Zero
        // counts as valid, so a height of 0 yields a 0 px view.
        if (isValidSize(emualHeight)) {
            xmlr_height = emualHeight * (double) DisplayUtil.getDensity(context);
        }

        // The casts truncate: a height of 45 at density 1.5 gives 67.5, which becomes 67 px.
        return new FrameLayout.LayoutParams((int) xmlr_width, (int) xmlr_height);
    }

    private boolean isValidSize(int size) {
        return size >= 0;
    }

}
