package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads (see InterstitialAd): the ad events, each doing nothing unless
 * overridden.
 */
public class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
