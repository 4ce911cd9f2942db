/*
 * For calls with no result: onSuccess takes nothing, and failures use onError.
 */
package com.calrinex;

/**
 * 結果を持たない処理のコールバック
 */
public abstract class SimpleCalrinexCallback extends CalrinexCallback {
    public abstract void onSuccess();
}
