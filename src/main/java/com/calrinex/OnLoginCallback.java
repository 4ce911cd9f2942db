/*
 * Registration or login result: onSuccess receives the player's calrinexId string.
 */
package com.calrinex;

/**
 * 登録・ログインのコールバック
 */
public abstract class OnLoginCallback extends CalrinexCallback {
    public abstract void onSuccess(String calrinexId);
}
