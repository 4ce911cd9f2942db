/*
 * Wraps banner HTML in an AdWebView inside a FrameLayout, with the WebView filling the parent's
 * width and wrapping its content height. Link taps never navigate the WebView. When an Intent was
 * supplied, the URL is set on it, as data or as an extra under extraKey, and it is launched;
 * otherwise, or when no activity matches, an ACTION_VIEW intent opens the URL.
 */
package jp.co.weltalin.android.ads.factory;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import jp.co.weltalin.android.ads.adcomponent.AdWebView;
import jp.co.weltalin.android.ads.data.AppliBannerItem;
import jp.co.weltalin.android.ads.util.Logger;

/**
 * AppliBannerItem格納オブジェクトからViewを生成するクラス
 *
 */
public class AppliBannerLayoutFactory {

    private Context context = null;

    private AppliBannerItem bannerItem = null;

    /**
     * Owned by the caller and changed on every tap. AppliBannerMapFactory hands the same instance
     * to every layout it builds, so the data or extra set by the last tap stays on it.
     */
    private Intent intent = null;

    /**
     * When null, the tapped URL goes into the intent's data instead of an extra.
     */
    private String extraKey = null;

    /**
     * コンストラクタ
     *
     * @param context
     *            Viewが必要とする起動コンテキスト
     * @param bannerItem
     *            表示に必要なデータ
     * @param intent
     *            アプリ等起動するためのIntent
     * @param extraKey
     *            putExtraするためのキー
     */
    public AppliBannerLayoutFactory(Context context, AppliBannerItem bannerItem, Intent intent, String extraKey) {
        this.context = context;
        this.bannerItem = bannerItem;
        this.intent = intent;
        this.extraKey = extraKey;
    }

    /**
     * バナーViewの生成を行うメソッド
     *
     * @return バナーViewのインスタンス
     */
    public FrameLayout createLayout() {
        // A null item, or null or empty HTML, gives null instead of a layout.
        if (bannerItem == null || TextUtils.isEmpty(bannerItem.getHtml())) {
            return null;
        }

        AdWebView webView = new AdWebView(context);
        webView.setWebViewClient(createWebViewClient());
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setVerticalScrollbarOverlay(true);
        webView.setLayoutParams(createLayoutParams());
        webView.loadDataWithBaseURL(null, bannerItem.getHtml(), "text/html", "utf-8", null);
        FrameLayout layout = new FrameLayout(this.context);
        // The caller receives the wrapping FrameLayout, not the WebView itself.
        layout.addView(webView);

        return layout;
    }

    private WebViewClient createWebViewClient() {
        return new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true below keeps every tapped URL out of this WebView.
                if (intent == null) {
                    // アプリや外部ブラウザを立ち上げたい処理
                    openUrl(context, url);
                } else {
                    try {
                        // Only ActivityNotFoundException falls back to ACTION_VIEW; other
                        // exceptions from startActivity propagate.
                        launchIntent(url);
                    } catch (ActivityNotFoundException e) {
                        // 見つからなければフォールバック起動（外部ブラウザアプリ起動)なコード
                        openUrl(context, url);
                    }
                }
                return true;
            }
        };
    }

    private void launchIntent(String url) {
        // With extraKey "k", the URL is put as extra "k" and the intent's data is left as it was;
        // with a null key, the data URI is overwritten instead.
        if (extraKey == null) {
            intent.setData(Uri.parse(url));
        } else {
            intent.putExtra(extraKey, url);
        }
        // setFlags replaces any flags already on the caller's intent with NEW_TASK alone.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.warn("No app can open the link : " + url);
        }
    }

    private FrameLayout.LayoutParams createLayoutParams() {
        return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
    }

}
