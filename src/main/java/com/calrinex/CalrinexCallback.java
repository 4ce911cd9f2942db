package com.calrinex;

/**
 * 全てのコールバックの基底クラス
 *
 * Every asynchronous call reports failures through onError; each subclass adds its own onSuccess.
 */
public abstract class CalrinexCallback {
    /**
     * Receives every failure of the call. error is never None.
     */
    public abstract void onError(CalrinexError error, String message);
}
