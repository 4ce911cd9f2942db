/*
 * Converts the ads JSON array of a native ad response into a list of YJNativeAdData, one item per
 * element in array order. parseNativeAds catches any JSONException from the array or from any
 * element, logs it and returns null, so one bad element discards the whole list. parseNativeAd
 * copies the top-level text and number fields and also the optional nested "image" and "imark"
 * objects.
 */
package jp.co.weltalin.android.ads.parser;

import java.util.ArrayList;

import jp.co.weltalin.android.ads.data.YJNativeAdData;
import jp.co.weltalin.android.ads.request.response.AdResponse;
import jp.co.weltalin.android.ads.util.JsonUtil;
import jp.co.weltalin.android.ads.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ネイティブ広告 AD情報解析クラス
 * */
public class NativeAdParser {

    /**
     * Parse JSON to a list of native ad data.<br/>
     * Return null if a parse error occurred.
     * @param response ネイティブ広告レスポンス
     * @return リスト形式のネイティブ広告データ。
     */
    public static ArrayList<YJNativeAdData> parseNativeAds(AdResponse response) {
        String nativeAdJsonString = response.getAds();
        ArrayList<YJNativeAdData> nativeAdList = new ArrayList<YJNativeAdData>();
        try {
            // A string that is not a JSON array throws here and ends up as a null result.
            JSONArray nativeAdJsonArray = new JSONArray(nativeAdJsonString);
            for (int i = 0; i < nativeAdJsonArray.length(); i++) {
                JSONObject adJson = nativeAdJsonArray.getJSONObject(i);
                nativeAdList.add(parseNativeAd(adJson));
            }
            // An empty array gives an empty list, not null, so null means only that parsing
            // failed.
            return nativeAdList;
        } catch (JSONException e) {
            Logger.warn("Failed to parse JSON");
            Logger.warn(e.toString());
        }
        // Reached only after a JSONException was caught.
        return null;
    }

    /**
     * A JSONException thrown here propagates to parseNativeAds, which turns the whole result into
     * null.
     */
    private static YJNativeAdData parseNativeAd(JSONObject object) throws JSONException {
        Logger.debug("[ PARSE NATIVE AD DATA ]");
        YJNativeAdData ameno = new YJNativeAdData();

        // title タイトル
        ameno.setTitle(JsonUtil.getString(object, "title"));
        Logger.debug("Title : " + ameno.getTitle());

        // description 広告文
        ameno.setDescription(JsonUtil.getString(object, "description"));
        Logger.debug("Description : " + ameno.getDescription());

        // display url 表示URL
        ameno.setDisplayUrl(JsonUtil.getString(object, "display_url"));
        Logger.debug("Display url : " + ameno.getDisplayUrl());

        // image - standard スタンダード
        // image - row ロー
        JSONObject imageRoot = JsonUtil.getJsonObject(object, "image");
        if (imageRoot != null) {
            JSONObject standard = JsonUtil.getJsonObject(imageRoot, "standard");
            if (standard != null) {
                ameno.setStandardImageUrl(JsonUtil.getString(standard, "url"));
                Logger.debug("Standard img url : " + ameno.getStandardImageUrl());

                ameno.setStandardImageWidth(JsonUtil.getInt(standard, "width"));
                Logger.debug("Standard img width : " + ameno.getStandardImageWidth());

                ameno.setStandardImageHeight(JsonUtil.getInt(standard, "height"));
                Logger.debug("Standard img height : " + ameno.getStandardImageHeight());
            }

            JSONObject row = JsonUtil.getJsonObject(imageRoot, "row");
            if (row != null) {
                ameno.setRowImageUrl(JsonUtil.getString(row, "url"));
                Logger.debug("Row img url : " + ameno.getRowImageUrl());

                ameno.setRowImageWidth(JsonUtil.getInt(row, "width"));
                Logger.debug("Row img width : " + ameno.getRowImageWidth());

                ameno.setRowImageHeight(JsonUtil.getInt(row, "height"));
                Logger.debug("Row img height : " + ameno.getRowImageHeight());
            }
        }

        // imark
        JSONObject imark = JsonUtil.getJsonObject(object, "imark");
        if (imark != null) {
            // imark text
            ameno.setImarkText(JsonUtil.getString(imark, "text"));
            Logger.debug("Imark text : " + ameno.getImarkText());

            // imark.optout_url 広告削除
            ameno.setImarkOptoutUrl(JsonUtil.getString(imark, "optout_url"));
            Logger.debug("Imark optout url : " + ameno.getImarkOptoutUrl());
        }

        // rank ランキング
        ameno.setRank(JsonUtil.getInt(object, "rank"));
        Logger.debug("Rank : " + ameno.getRank());

        // app_rating アプリの評価
        ameno.setAppRating(JsonUtil.getDouble(object, "app_rating"));
        Logger.debug("Rating : " + ameno.getAppRating());

        // order 優先順位
        ameno.setOrder(JsonUtil.getInt(object, "order"));
        Logger.debug("Order : " + ameno.getOrder());

        // imps_url インプレッションログURL
        ameno.setImpsUrl(JsonUtil.getString(object, "imps_url"));
        Logger.debug("Imps url : " + ameno.getImpsUrl());

        // lp_url ランディングページURL
        ameno.setLpUrl(JsonUtil.getString(object, "lp_url"));
        Logger.debug("LandingPage url : " + ameno.getLpUrl());

        // android_package_name
        ameno.setPackageName(JsonUtil.getString(object, "android_package_name"));
        Logger.debug("Package name : " + ameno.getPackageName());

        // status 広告ステータス
        ameno.setStatus(JsonUtil.getString(object, "status"));
        Logger.debug("Status : " + ameno.getAdStatus());

        return ameno;
    }
}
