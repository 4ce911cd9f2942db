package com.socdm.d.adgeneration.interstitial;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.socdm.d.adgeneration.ADGConsts;

import standin.PlaceholderAds;

/**
 * Stand-in for ADG's interstitial (no ad server can be had here): preload loads a placeholder when
 * online (onReceiveAd) or fails with NEED_CONNECTION; show displays a loaded one full screen and
 * answers false when none is loaded; closing it, or dismiss, reports onCloseInterstitial. One
 * load shows once.
 */
public class ADGInterstitial {
    private static final int COLOR = 0xFF1E3A8A;
    private final Context context;
    private ADGInterstitialListener listener;
    private String locationId;
    private int closeButtonType;
    private boolean loaded;
    private Dialog shown;

    public ADGInterstitial(Context context) {
        this.context = context;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void setCloseButtonType(int closeButtonType) {
        this.closeButtonType = closeButtonType;
    }

    public void setAdListener(ADGInterstitialListener listener) {
        this.listener = listener;
    }

    public void preload() {
        PlaceholderAds.later(() -> {
            if (PlaceholderAds.online(context)) {
                loaded = true;
                listener.onReceiveAd();
            } else {
                listener.onFailedToReceiveAd(ADGConsts.ADGErrorCode.NEED_CONNECTION);
            }
        });
    }

    public boolean show() {
        if (!loaded) {
            return false;
        }
        loaded = false;
        shown = PlaceholderAds.showFullScreen((Activity) context, "Ad " + locationId + " (close " + closeButtonType + ")",
                COLOR, () -> {
                    shown = null;
                    listener.onCloseInterstitial();
                });
        return true;
    }

    public void dismiss() {
        if (shown != null) {
            shown.dismiss();
        }
    }
}
