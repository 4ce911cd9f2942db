/*
 * Sends an ad JSON string to the parser that matches its ad type name and returns that parser's
 * list. A null or unknown type is logged and gives null, so callers must handle null as well as
 * any JSONException that the chosen parser throws.
 */
package jp.co.weltalin.android.ads.parser;

import java.util.List;

import jp.co.weltalin.android.ads.data.AdViewData;
import jp.co.weltalin.android.ads.util.Logger;

import org.json.JSONException;

/**
 * AD情報解析振り分けクラス
 * */
public class AdTypeParser {
    /**
     * AdTypeに合わせてParseし、リストに格納して返却します。
     * @param adJson AD情報JSON文字列
     * @param adType AdTye(premium_banner,
     * ydn_banner, appli_banner, appli_list_banner)
     * @return adTypeにあったAD情報が格納されたリスト
     * @throws JSONException JSONパースエラーが発生した場合スローされます
     * */
    public static List<AdViewData> parseAds(String adJson, String adType) throws JSONException {
        if (adType == null) {
            Logger.warn("AdType is null");
            return null;
        }

        // The match is exact and case-sensitive; for example, "Premium_Banner" falls through to
        // the warning and null.
        if (adType.equals("premium_banner")) {
            return PremiumBannerParser.parse(adJson);
        } else if (adType.equals("ydn_banner")) {
            return YdnBannerParser.parse(adJson);
        } else if (adType.equals("appli_banner")) {
            return AppliBannerParser.parse(adJson);
        } else if (adType.equals("appli_list_banner")) {
            return AppliListBannerParser.parse(adJson);
        } else {
            Logger.warn("Invalid AdType : " + adType);
            return null;
        }
    }
}
