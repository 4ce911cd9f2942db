/*
 * Delivers the code from asyncFetchChangePasswordCode; failures arrive through onError.
 */
package com.calrinex;

/**
 * パスワード変更コード取得のコールバック
 */
public abstract class OnFetchPasswordChangeCodeCallback extends CalrinexCallback {
    public abstract void onSuccess(String code);
}
