package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;

import standin.PlaceholderAds;

/**
 * Stand-in for Google Mobile Ads' interstitial (no ad server can be had here): loadAd loads a
 * placeholder when online (onAdLoaded) or fails with a network error; show displays it full
 * screen (onAdOpened) and closing it reports onAdClosed. One load shows once.
 */
public class InterstitialAd {
    private static final int COLOR = 0xFF137333;
    private final Context context;
    private AdListener listener = new AdListener();
    private String adUnitId;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        // The ad unit id is not checked; Google Mobile Ads throws if it is unset before loadAd.
        PlaceholderAds.later(() -> {
            if (PlaceholderAds.online(context)) {
                loaded = true;
                listener.onAdLoaded();
            } else {
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        PlaceholderAds.showFullScreen((Activity) context, "Ad " + adUnitId, COLOR, () -> listener.onAdClosed());
        listener.onAdOpened();
    }
}
