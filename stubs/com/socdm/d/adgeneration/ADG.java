package com.socdm.d.adgeneration;

import android.content.Context;
import android.widget.FrameLayout;

import standin.PlaceholderAds;

/**
 * Stand-in for ADG's (AdGeneration) banner view (no ad server can be had here). It shows a plain
 * placeholder of its frame size; start requests an ad, which arrives when online (onReceiveAd) or
 * fails with NEED_CONNECTION.
 */
public class ADG extends FrameLayout {
    private static final int COLOR = 0xFF1E3A8A;
    private AdFrameSize frameSize = AdFrameSize.SP;
    private ADGListener listener;
    private String locationId;

    /** Frame sizes in dp. */
    public enum AdFrameSize {
        SP(320, 50),
        RECT(300, 250),
        LARGE(320, 100);

        final int width;
        final int height;

        AdFrameSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public ADG(Context context) {
        super(context);
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public void setAdFrameSize(AdFrameSize frameSize) {
        this.frameSize = frameSize;
    }

    public void setAdListener(ADGListener listener) {
        this.listener = listener;
    }

    public void start() {
        PlaceholderAds.later(() -> {
            if (!PlaceholderAds.online(getContext())) {
                listener.onFailedToReceiveAd(ADGConsts.ADGErrorCode.NEED_CONNECTION);
                return;
            }
            float density = getResources().getDisplayMetrics().density;
            removeAllViews();
            addView(PlaceholderAds.placeholder(getContext(), "Ad " + locationId, COLOR),
                    new LayoutParams((int) (frameSize.width * density), (int) (frameSize.height * density)));
            listener.onReceiveAd();
        });
    }
}
