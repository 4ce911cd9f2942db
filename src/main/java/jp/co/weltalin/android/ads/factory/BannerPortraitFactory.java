/*
 * Builds a WebView banner that shows the ad's image, but only when the ad's status is "isad" and
 * it has an image URL; otherwise createView returns null. createView sizes the view in
 * density-scaled pixels through createLayoutParams and loads an HTML page from buildHtml that
 * draws the image across the whole view. It also attaches a touch listener that opens the ad's
 * link URL on a new thread with an ACTION_VIEW intent. The context and ad data are fixed at
 * construction, and every later call reads them.
 */
package jp.co.weltalin.android.ads.factory;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import java.util.Random;

import jp.co.weltalin.android.ads.adcomponent.AdWebView;
import jp.co.weltalin.android.ads.data.BannerAdData;
import jp.co.weltalin.android.ads.util.DisplayUtil;
import jp.co.weltalin.android.ads.util.Logger;

/**
 * "Premium Banner " Portrait factory<br>
 * Premiumバナー(Portrait)のビュー生成クラス
 */
public class BannerPortraitFactory {
    private Context context = null;
    private BannerAdData adData = null;

    /**
     * コンストラクタ
     * @param context context オブジェクト
     * @param adData バナーAD情報
     * */
    public BannerPortraitFactory(Context context, BannerAdData adData) {
        this.context = context;
        this.adData = adData;
    }

    /**
     * バナービューを生成します。
     * @return バナーAd用のビュー
     * */
    public View createView() {
        // A null status or any status other than exactly "isad" gives null, as does a missing
        // image URL, which is also logged as a warning.
        if (adData != null && isAd(adData.getStatus())) {
            if (adData.getImageUrl() != null) {
                AdWebView bannerView = new AdWebView(context);
                bannerView.setBackgroundColor(0);
                bannerView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                bannerView.setScrollBarStyle(AdWebView.SCROLLBARS_INSIDE_OVERLAY);
                // A width of -1 passes through createLayoutParams unchanged, so the view gets -1,
                // which is FrameLayout's MATCH_PARENT; only the height comes from the ad data.
                bannerView.setLayoutParams(createLayoutParams(context, -1, adData.getHeight()));
                // the image URL gets a cache buster here and another one inside buildHtml
                bannerView.loadDataWithBaseURL("about:blank",
                        buildHtml(appendCacheBuster(adData.getImageUrl())), "text/html", "UTF-8", null);
                // The listener consumes every touch event, so touches never reach the WebView's
                // own handling.
                bannerView.setOnTouchListener(createTouchListener(adData));
                return bannerView;
            } else {
                Logger.warn("BannerPortrait link does not exist.");
            }
        }
        return null;
    }

    /**
     * A negative width stays -1 (match parent), and a negative height falls back to 50 units; zero
     * counts as non-negative and gives a zero size. For example, at density 2.0, height 60 gives
     * 120 px and height -1 gives 100 px; at density 1.5, height 75 gives 112.5, which the int cast
     * truncates to 112.
     */
    private FrameLayout.LayoutParams createLayoutParams(Context context, int width, int height) {
        double bannerWidth = -1;
        if (isNonNegative(width)) {
            bannerWidth = width * DisplayUtil.getDensity(context);
        }

        double bannerHeight = 50 * DisplayUtil.getDensity(context);
        if (isNonNegative(height)) {
            bannerHeight = height * DisplayUtil.getDensity(context);
        }

        return new FrameLayout.LayoutParams((int) bannerWidth, (int) bannerHeight);
    }

    private View.OnTouchListener createTouchListener(final BannerAdData adData) {
        View.OnTouchListener listener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the press opens the link, so one tap opens it once even though the move and
                // up events of the same gesture also arrive here.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    String openUrl = adData.getLinkUrl();
                    if (!TextUtils.isEmpty(openUrl)) {
                        openUrlInBackground(openUrl);
                    }
                }
                return true;
            }
        };
        return listener;
    }

    private void openUrlInBackground(final String url) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                openUrl(url);
            }
        };
        // Each press starts a fresh thread that opens the link.
        new Thread(runnable).start();
    }

    private void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.warn("No app can open the link : " + url);
        }
    }

    private boolean isNonNegative(int value) {
        return (value >= 0);
    }

    private boolean isAd(String status) {
        Logger.debug("AD status is : " + ((status == null) ? "null" : status));
        return status != null && status.equals("isad");
    }

    /**
     * nextInt gives 0 to 899999, and widening it to double makes the text end in ".0"; for
     * example, 42 becomes "42.0".
     */
    private double randomCacheKey() {
        Random random = new Random();
        return random.nextInt(900000);
    }

    /**
     * Always appends "?v" plus the key, whether or not the URL already has a query. For example,
     * "a.png" becomes "a.png?v42.0", and after the second call in buildHtml it becomes
     * "a.png?v42.0?v7.0".
     */
    private String appendCacheBuster(String url) {
        return url + "?v" + randomCacheKey();
    }

    /**
     * The template's img fills the page. If the image fails to load, onError changes the hidden
     * div's text from "ok" to "error", and the page's getMessage() script returns that text. The
     * placeholder is replaced by the URL with one more cache buster added.
     */
    private String buildHtml(String url) {
        String htmlData = "<html>"
                + "<head>"
                + "<meta name=\"viewport\" content=\"width=device-width," +
                "initial-scale=1.0,minimum-scale=1.0,maximum-scale=1.0,user-scalable=0\" />"
                + "<script>function getMessage() {return document.getElementById('message').innerHTML;}</script>"
                + "</head>"
                + "<body style='margin:0;padding:0;'><img src='#AD_IMAGE_URL#' " +
                "onError='document.getElementById(\"message\").innerHTML=\"error\"' " +
                "width=\"100%\" height=\"100%\"/>"
                + "<div id='message' style='display:none;'>ok</div>"
                + "</body></html>";

        htmlData = htmlData.replace("#AD_IMAGE_URL#", appendCacheBuster(url));
        return htmlData;
    }
}
