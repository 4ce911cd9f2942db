package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;

import standin.PlaceholderAds;

/**
 * Stand-in for Google Mobile Ads' banner view (no ad server can be had here): loadAd shows a
 * placeholder of the banner's size once loaded, which needs a network.
 */
public class PublisherAdView extends FrameLayout {
    private static final int COLOR = 0xFF137333;
    /**
     * Defaults to BANNER; the library throws on loadAd when no size was set.
     */
    private AdSize[] adSizes = {AdSize.BANNER};
    private String adUnitId;

    public PublisherAdView(Context context) {
        super(context);
    }

    public void setAdSizes(AdSize... adSizes) {
        this.adSizes = adSizes;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(PublisherAdRequest request) {
        PlaceholderAds.later(() -> {
            if (PlaceholderAds.online(getContext())) {
                float density = getResources().getDisplayMetrics().density;
                removeAllViews();
                addView(PlaceholderAds.placeholder(getContext(), "Ad " + adUnitId, COLOR),
                        new LayoutParams((int) (adSizes[0].getWidth() * density), (int) (adSizes[0].getHeight() * density)));
            }
        });
    }
}
