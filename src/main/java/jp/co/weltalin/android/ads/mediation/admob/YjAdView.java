/*
 * Adapts AdMob custom-event banner mediation to YJAdView. requestBannerAd creates a YJAdView for
 * the given ad unit ID, wires its request callbacks to the AdMob listener, and then starts
 * loading. destroy releases the view. The view is kept in a field so that onLoaded can pass it to
 * AdMob and destroy can reach it later. The ad size, mediation request and extra object are not
 * read.
 */
package jp.co.weltalin.android.ads.mediation.admob;

import android.app.Activity;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

import jp.co.weltalin.android.ads.YJAdRequestListener;
import jp.co.weltalin.android.ads.YJAdView;
import jp.co.weltalin.android.ads.data.YJAdSdkErrorInfo;
import jp.co.weltalin.android.ads.util.Logger;

/**
 * YJAd Mediation実装クラス
 * AdMobよりコールされます。
 * */
public class YjAdView implements CustomEventBanner {

    /**
     * Each request replaces this field, so destroy reaches only the view from the most recent
     * request.
     */
    private YJAdView mYjAdView = null;

    /*
     * AdMobよりコールされる。Mediation処理実装部
     */
    @Override
    public void requestBannerAd(final CustomEventBannerListener listener, final Activity activity, String labelName,
            String adUnitId, AdSize adSize, MediationAdRequest mediationAdRequest, Object customEventExtra) {

        Logger.debug("==============================================");
        Logger.debug("YjAdView AdMob Mediation REQUEST START");
        Logger.debug("==============================================");
        Logger.debug("YjAdView AdMob Mediation LabelName: " + labelName);
        Logger.debug("YjAdView AdMob Mediation AdUnitId: " + adUnitId);

        // YJ 広告用
        mYjAdView = new YJAdView(activity, adUnitId);
        mYjAdView.setDebug(false);

        // リリース環境
        Logger.debug("YjAdView AdMob Mediation BuildType: release");
        mYjAdView.setAccessToken(null);
        // The three callbacks map to only two AdMob outcomes: success passes the loaded view as
        // the banner, and both "no ad" and failure report the same failure.
        mYjAdView.setYJAdRequestListener(new YJAdRequestListener() {
            @Override
            public void onLoaded() {
                Logger.debug("YjAdView AdMob Mediation Listener State: Onload");
                listener.onReceivedAd(mYjAdView);
            }

            @Override
            public void onNotExistAvailableAd() {
                Logger.warn("YjAdView AdMob Mediation Listener State: OnNoExistAvailableAd");
                listener.onFailedToReceiveAd();
            }

            @Override
            public void onFailed(YJAdSdkErrorInfo errorInfo) {
                Logger.warn("YjAdView AdMob Mediation Listener State: OnFailed");
                // The error info is dropped; AdMob learns only that the ad failed.
                listener.onFailedToReceiveAd();
            }
        });
        // Loading starts last, after the debug flag, the token and the listener are set on the
        // view.
        mYjAdView.loadAd();
    }

    /*
     * Is Called destroy() timing
     */
    @Override
    public void destroy() {
        // The guard covers destroy being called before any request, when the field is still null.
        if (mYjAdView != null) {
            mYjAdView.destroy();
        }
        Logger.debug("YjAdView AdMob Mediation Destroy");
    }

}
