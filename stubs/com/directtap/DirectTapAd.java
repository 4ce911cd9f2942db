package com.directtap;

import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for one DirectTap ad, an app that is advertised (see DirectTap): tapping it opens the
 * app's store page.
 */
public class DirectTapAd {
    private final String name;
    private final String description;
    private final String category;
    private final float rating;
    private final String packageName;

    public DirectTapAd(String name, String description, String category, float rating, String packageName) {
        this.name = name;
        this.description = description;
        this.category = category;
        this.rating = rating;
        this.packageName = packageName;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getCategory() {
        return category;
    }

    public float getRating() {
        return rating;
    }

    public void tap() {
        DirectTap.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }
}
