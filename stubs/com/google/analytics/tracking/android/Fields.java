package com.google.analytics.tracking.android;

/**
 * Stand-in for Google Analytics v3's hit field names (see EasyTracker).
 */
public final class Fields {
    public static final String SCREEN_NAME = "&cd";

    private Fields() {
    }
}
