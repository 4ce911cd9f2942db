/*
 * Turns an AdResponse into a map from slot key to banner layout, and sends an impression for each
 * parsed item that has an imps URL. createBannerViews parses the response with EmgAdParser and
 * builds a layout through AppliBannerLayoutFactory for items whose status is "isad", storing null
 * for the others. The impression requests carry cookie headers built from the response's three
 * cookie values.
 */
package jp.co.weltalin.android.ads.factory;

import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

import jp.co.weltalin.android.ads.data.AppliBannerItem;
import jp.co.weltalin.android.ads.parser.EmgAdParser;
import jp.co.weltalin.android.ads.request.response.AdResponse;
import jp.co.weltalin.android.ads.request.imps.CookieHeaderBuilder;
import jp.co.weltalin.android.ads.request.imps.ImpressionSender;
import jp.co.weltalin.android.ads.util.Logger;

import org.json.JSONException;

/**
 * AdResponseからバナーViewのMapを作成するクラス
 *
 */
public class AppliBannerMapFactory {

    private Context context = null;

    private AdResponse response = null;

    protected Intent intent = null;

    /**
     * Given to each AppliBannerLayoutFactory as its extraKey, naming the extra under which tapped
     * URLs are put on the shared intent.
     */
    protected String targetEntryPoint = null;

    public AppliBannerMapFactory(Context context, AdResponse response, Intent intent, String targetEntryPoint) {
        this.context = context;
        this.response = response;
        this.intent = intent;
        this.targetEntryPoint = targetEntryPoint;
    }

    /**
     * 渡されたパラメタからAppliBannerItemのMapを生成し
     * それらの各データからViewを生成するメソッド
     *
     * @return 広告表示用のViewのMap
     */
    public Map<String, FrameLayout> createBannerViews() {
        Map<String, AppliBannerItem> itemMap;
        try {
            // A parse failure returns null for the whole map, and no impressions are sent.
            itemMap = EmgAdParser.parseEmgAds(this.response);
        } catch (JSONException e) {
            Logger.error("Failed to parse Appli banner JSON : " + e);
            return null;
        }

        Map<String, FrameLayout> viewMap = new HashMap<String, FrameLayout>();
        for (Map.Entry<String, AppliBannerItem> entry : itemMap.entrySet()) {
            AppliBannerItem item = entry.getValue();

            // getStatus must be non-null here. Non-ad items still get their key with a null value,
            // and an ad layout can itself be null when its HTML is empty.
            if (item.getStatus().equals("isad")) {
                AppliBannerLayoutFactory layoutFactory = new AppliBannerLayoutFactory(this.context,
                        item, this.intent, this.targetEntryPoint);
                FrameLayout bannerView = layoutFactory.createLayout();
                viewMap.put(entry.getKey(), bannerView);
            } else {
                viewMap.put(entry.getKey(), null);
            }

            // The impression is sent whether or not the item is an ad. Headers are rebuilt for
            // each item from the same response values.
            if (item.getImpsUrl() != null) {
                // クッキーヘッダーを作成
                String bc2Value = response.getBc2Value();
                String ycValue = response.getYcValue();
                String tcValue = response.getTcValue();
                CookieHeaderBuilder builder = new CookieHeaderBuilder(bc2Value, ycValue, tcValue);
                HashMap<String, String> cookieHeaders = builder.getHeaders();

                // インプレッション送信
                ImpressionSender.send(this.context, item.getImpsUrl(), cookieHeaders);
            }
        }

        return viewMap;
    }

}
