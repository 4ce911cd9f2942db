/*
 * Callback with empty default methods; subclasses override onSuccess to receive a token and
 * secret.
 */
package com.calrinex;

/**
 * twitterログインのコールバック
 * 
 * twitter的なログインが必要な場合実装します。
 * 
 *  
 *
 */
public class OnTwitterLoginCallback extends CalrinexCallback {
    public void onSuccess(String token, String secret) {}
    @Override
    public void onError(CalrinexError error, String message) {}
}
