package com.socdm.d.adgeneration.interstitial;

import com.socdm.d.adgeneration.ADGConsts;

/**
 * Stand-in for ADG's interstitial listener (see ADGInterstitial).
 */
public abstract class ADGInterstitialListener {
    public abstract void onReceiveAd();

    public void onFailedToReceiveAd(ADGConsts.ADGErrorCode code) {
    }

    public void onCloseInterstitial() {
    }
}
