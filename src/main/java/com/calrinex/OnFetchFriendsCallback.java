/*
 * Delivers the asyncFetchFriends friend list; failures arrive through inherited onError.
 */
package com.calrinex;

import java.util.List;

/**
 * 友だち一覧取得のコールバック
 */
public abstract class OnFetchFriendsCallback extends CalrinexCallback {
    public abstract void onSuccess(List<Friend> friends);
}
