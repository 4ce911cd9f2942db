/*
 * Display name result, paired with the calrinexId it belongs to.
 */
package com.calrinex;

/**
 * 表示名取得のコールバック
 */
public abstract class OnFetchDisplayNameCallback extends CalrinexCallback {
    public abstract void onSuccess(String calrinexId, String displayName);
}
