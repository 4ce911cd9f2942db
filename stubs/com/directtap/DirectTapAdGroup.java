package com.directtap;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for DirectTap's received icon ads (see DirectTap).
 */
public class DirectTapAdGroup {
    private final List<DirectTapAd> ads;

    DirectTapAdGroup(List<DirectTapAd> ads) {
        this.ads = new ArrayList<DirectTapAd>(ads);
    }

    public int size() {
        return ads.size();
    }

    public DirectTapAd get(int index) {
        return ads.get(index);
    }
}
