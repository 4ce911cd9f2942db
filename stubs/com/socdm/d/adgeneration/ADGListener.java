package com.socdm.d.adgeneration;

/**
 * Stand-in for ADG's banner listener (see ADG).
 */
public abstract class ADGListener {
    public abstract void onReceiveAd();

    public void onFailedToReceiveAd(ADGConsts.ADGErrorCode code) {
    }

    public void onOpenUrl() {
    }
}
