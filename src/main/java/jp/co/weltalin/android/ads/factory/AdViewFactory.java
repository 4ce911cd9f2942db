/*
 * Chooses one of four banner factories by an adtype string and checks that the AdViewData is the
 * matching subclass before casting it. It returns the view built by that factory, or null with a
 * warning when the type is unknown or the data does not match.
 */
package jp.co.weltalin.android.ads.factory;

import android.content.Context;
import android.view.View;

import jp.co.weltalin.android.ads.data.AdViewData;
import jp.co.weltalin.android.ads.data.AppliBannerData;
import jp.co.weltalin.android.ads.data.AppliListBannerData;
import jp.co.weltalin.android.ads.data.BannerAdData;
import jp.co.weltalin.android.ads.data.HtmlAdData;
import jp.co.weltalin.android.ads.util.Logger;

/**
 * AdViewDataから広告Viewオブジェクトを作成するクラス
 *
 */
public class AdViewFactory {

    /**
     * 渡されたパラメタから広告Viewオブジェクトを生成するメソッド
     *
     * @param context
     *            View生成に使うContext
     * @param adViewData
     *            広告表示に必要なデータ
     * @param adtype
     *            広告のタイプ
     * @param extraKey
     *            各バナーFactoryに渡す文字列
     * @return 広告表示用のView
     */
    public static View create(Context context, AdViewData adViewData, String adtype, String extraKey) {

        // Compares by calling equals on adtype, so adtype must be non-null; matches are exact and
        // case-sensitive. This branch ignores extraKey.
        if (adtype.equals("premium_banner")) {
            if (adViewData instanceof BannerAdData) {
                BannerAdData premiumBannerData = (BannerAdData) adViewData;
                BannerPortraitFactory factory = new BannerPortraitFactory(context,
                        premiumBannerData);
                return factory.createView();
            } else {
                Logger.warn("Cannot cast AdViewData to PremiumBannerData");
                return null;
            }
        } else if (adtype.equals("ydn_banner")) {
            if (adViewData instanceof HtmlAdData) {
                HtmlAdData ydnBannerData = (HtmlAdData) adViewData;
                // extraKey is passed through unchanged to HtmlBannerFactory.
                HtmlBannerFactory factory = new HtmlBannerFactory(context, ydnBannerData, extraKey);
                return factory.createView();
            } else {
                Logger.warn("Cannot cast AdViewData to YdnBannerData");
                return null;
            }
        } else if (adtype.equals("appli_banner")) {
            if (adViewData instanceof AppliBannerData) {
                AppliBannerData appliBannerData = (AppliBannerData) adViewData;
                // extraKey arrives as AppliBannerFactory's third constructor parameter, which that
                // class stores as bCookie and later passes to the browser activity.
                AppliBannerFactory factory = new AppliBannerFactory(context, appliBannerData, extraKey);
                return factory.build();
            } else {
                Logger.warn("Cannot cast AdViewData to YdnBannerFactory");
                return null;
            }
        } else if (adtype.equals("appli_list_banner")) {
            if (adViewData instanceof AppliListBannerData) {
                AppliListBannerData appliListBannerData = (AppliListBannerData) adViewData;
                // For list banners, extraKey becomes the factory's targetEntryPoint.
                AppliListBannerFactory factory = new AppliListBannerFactory(context, appliListBannerData, extraKey);
                return factory.build();
            } else {
                Logger.warn("Cannot cast AdViewData to YdnBannerFactory");
                return null;
            }
        } else {
            // Any other adtype string, including an empty one, yields null.
            Logger.warn("Invalid AdType : " + adtype);
            return null;
        }
    }

}
