/*
 * Turns the ads JSON array of an emergency AdResponse into a map keyed by each entry's position.
 * Each entry becomes an AppliBannerItem that holds its html, impression URL, position and status,
 * read through JsonUtil.
 */
package jp.co.weltalin.android.ads.parser;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import jp.co.weltalin.android.ads.data.AppliBannerItem;
import jp.co.weltalin.android.ads.request.response.AdResponse;
import jp.co.weltalin.android.ads.util.JsonUtil;
import jp.co.weltalin.android.ads.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 緊急時AD情報解析クラス
 * */
public class EmgAdParser {
    /**
     * Parse the JSON of an AdResponse into a map.
     * @param response {@link AdResponse}
     * @return {@link Map} Key: position, Value: {@link AppliBannerItem}
     * @throws JSONException JSONパースエラーが発生した場合スローされます
     */
    public static Map<String, AppliBannerItem> parseEmgAds(AdResponse response)
            throws JSONException {
        String adJson = response.getAds();
        // A null or empty string throws, while an empty array "[]" returns null, so callers must
        // handle both an exception and a null map.
        if (TextUtils.isEmpty(adJson)) {
            throw new JSONException("AD JSON is null");
        }
        JSONArray root = new JSONArray(adJson);
        if (root.length() == 0) {
            return null;
        }
        Map<String, AppliBannerItem> itemMap = new HashMap<String, AppliBannerItem>();
        for (int i = 0; i < root.length(); i++) {
            // getJSONObject throws if an element is not an object, and that aborts the whole parse
            // with no partial map.
            JSONObject object = root.getJSONObject(i);
            AppliBannerItem item = parseEmgAd(object);
            // Entries with the same position overwrite each other; for example, two entries with
            // position "top" leave only the later one.
            itemMap.put(item.getPosition(), item);
        }
        return itemMap;
    }

    private static AppliBannerItem parseEmgAd(JSONObject object) throws JSONException {
        Logger.debug("[ PARSE EMG DATA ]");
        AppliBannerItem item = new AppliBannerItem();

        //html
        item.setHtml(JsonUtil.getString(object, "adhtml"));
        Logger.debug("AD Html : " + item.getHtml());

        //imps url
        item.setImpsUrl(JsonUtil.getString(object, "imps_url"));
        Logger.debug("Imps url : " + item.getImpsUrl());

        //position
        item.setPosition(JsonUtil.getString(object, "position"));
        Logger.debug("Position : " + item.getPosition());

        //ad status
        item.setStatus(JsonUtil.getString(object, "status"));
        Logger.debug("Status : " + item.getStatus());
        return item;
    }
}
