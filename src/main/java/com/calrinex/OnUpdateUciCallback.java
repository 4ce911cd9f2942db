package com.calrinex;

import java.util.Map;

/**
 * SNSの友だち取得のコールバック. uciList maps each friend's uci to the friend's name.
 */
abstract class OnUpdateUciCallback extends CalrinexCallback {
    /**
     * Package-private, unlike the public callbacks, so only the library implements it.
     */
    public abstract void onSuccess(Map<Uci, String> uciList);
}
