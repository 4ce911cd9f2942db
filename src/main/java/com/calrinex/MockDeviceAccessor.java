/*
 * Supplies fixed device data: the caller's own uci, a two-entry contact set, and friends named
 * only for those two contacts.
 */
package com.calrinex;

import android.content.Context;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * デバイスとのアクセサのテスト実装
 *
 */
final class MockDeviceAccessor implements DeviceAccessor
{
    
    @Override
    public void initialize(Context context) {
    }

    @Override
    public Uci getSelfUci() {
        return Uci.phone("00-0000-0000");
    }

    @Override
    public Set<Uci> getUcisFromContacts() {
        Set<Uci> set = new HashSet<Uci>();
        // These two phone ucis are the only ones getFriendFromUci gives a name.
        set.add(Uci.phone("test1"));
        set.add(Uci.phone("test2"));
        return set;
    }

    @Override
    public Friend getFriendFromUci(Uci uci) {
        Friend f = new Friend();
        if (uci.equals(Uci.phone("test1"))) {
            f.setDisplayName("test1");
        } else if (uci.equals(Uci.phone("test2"))) {
            f.setDisplayName("test2");
        } 
        // Other ucis get a Friend with no display name set.
        return f;
    }

    @Override
    public String getDefaultPassword() {
        return "password";
    }

	@Override
	public List<Friend> getFriendsFromUcis(Set<Uci> calrinexUcis) {
		// Returns null, not an empty list.
		return null;
	}
}
