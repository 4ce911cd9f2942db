package com.calrinex;

import android.content.Context;

import java.util.List;
import java.util.Set;

/**
 * デバイスとのアクセサ: the device's own uci, its contacts and their friends.
 */
interface DeviceAccessor {
    void initialize(Context context);
    Uci getSelfUci();
    Set<Uci> getUcisFromContacts();
    Friend getFriendFromUci(Uci uci);
    String getDefaultPassword();
    /**
     * Bulk form of getFriendFromUci for a whole set of ucis.
     */
    List<Friend> getFriendsFromUcis(Set<Uci> calrinexUcis);
}
