/*
 * Delivers one user-data string from asyncRecieveUserData; failures arrive through onError.
 */
package com.calrinex;

/**
 * ユーザーデータ取得のコールバック
 */
public abstract class OnFetchUserDataCallback extends CalrinexCallback {
    public abstract void onSuccess(String data);
}
