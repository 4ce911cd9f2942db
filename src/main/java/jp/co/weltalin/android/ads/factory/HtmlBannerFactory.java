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
import jp.co.weltalin.android.ads.data.HtmlAdData;
import jp.co.weltalin.android.ads.util.BrowserUtil;
import jp.co.weltalin.android.ads.util.DisplayUtil;
import jp.co.weltalin.android.ads.util.Logger;

/**
 * バナーAd用のビュー生成クラス
 * */
public class HtmlBannerFactory {
    private Context context = null;
    private HtmlAdData adData = null;
    /**
     * This markup is not what the banner shows; it is only handed to BrowserUtil.openBrowser when
     * an info link is opened.
     */
    private String html = null;

    /**
     * コンストラクタ
     * @param context context
     * @param adData アドデータ
     */
    public HtmlBannerFactory(Context context, HtmlAdData adData, String html) {
        this.context = context;
        this.adData = adData;
        this.html = html;
    }

    /**
     * バナービューを生成します。
     * @return バナーAd用のビュー
     * */
    public View createView() {
        if (adData != null && isAd(adData.getStatus())) {
            AdWebView adWebView = new AdWebView(context);
            adWebView.setWebViewClient(createWebViewClient());
            adWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            adWebView.setVerticalScrollbarOverlay(true);
            adWebView.setLayoutParams(createLayoutParams(context,
                    adData.getWidth(), adData.getHeight()));
            // The markup comes from the ad data, not from the html field, and it loads with a null
            // base URL.
            adWebView.loadDataWithBaseURL(null, adData.getHtml(), "text/html", "utf-8", null);
            return adWebView;
        }
        return null;
    }

    private boolean isAd(String status) {
        Logger.debug("AD status is : " + ((status == null) ? "null" : status));
        return status != null && status.equals("isad");
    }

    private WebViewClient createWebViewClient() {
        WebViewClient client = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (isYdnInfoUrl(url)) {
                    String httpUrl = toHttpUrl(url);
                    try {
                        BrowserUtil.openBrowser(context, httpUrl, html);
                    } catch (ActivityNotFoundException e) {
                        Logger.warn(
                                "Failed to open YJAdSdkBrowserActivity. Please check your AndroidManifest.xml.");
                        openExternalUrl(context, httpUrl);
                    }
                    return true;
                } else {
                    openExternalUrl(context, url);
                    return true;
                }
            }
        };
        return client;
    }

    private boolean isYdnInfoUrl(String url) {
        return url.matches("^ydninfos://.*$") || url.matches("^ydninfo://.*$");
    }

    private String toHttpUrl(String url) {
        return url.replace("ydninfos://", "https://")
                .replace("ydninfo://", "http://");
    }

    private void openExternalUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setAction(Intent.ACTION_VIEW);
        // setFlags overwrites any flags and leaves only NEW_TASK, which is needed to start an
        // activity from a context that may not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.warn("No app can open the link : " + url);
        }
    }

    /**
     * Uses the same rules as the image banner: a negative width becomes -1 (match parent), and a
     * negative height becomes 50 units times the density. Other values are scaled by the density
     * and then truncated by the int cast.
     */
    private FrameLayout.LayoutParams createLayoutParams(Context context,
            int adWidth, int adHeight) {
        double width = -1;
        if (isNonNegative(adWidth)) {
            width = (adWidth * DisplayUtil.getDensity(context));
        }

        double height = 50 * DisplayUtil.getDensity(context);
        if (isNonNegative(adHeight)) {
            height = (adHeight * DisplayUtil.getDensity(context));
        }
        return new FrameLayout.LayoutParams((int) width, (int) height);
    }

    private boolean isNonNegative(int value) {
        return (value >= 0);
    }
}
