package com.directtap;

/**
 * Stand-in for DirectTap's icon-ads listener (see DirectTap). onFailedToReceiveAds causes: 0 no
 * ads received, 2 all received ads are installed.
 */
public interface DirectTapAdGroupListener {
    void onFailedToReceiveAds(int cause);

    void onReceiveAds(DirectTapAdGroup group);
}
