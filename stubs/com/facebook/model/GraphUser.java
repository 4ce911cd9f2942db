package com.facebook.model;

/**
 * Stand-in for the Facebook SDK 3.x user of the Graph API (see com.facebook.Session).
 */
public interface GraphUser {
    String getId();

    String getName();
}
