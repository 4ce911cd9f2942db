/*
 * Facebook login result: unique id and name, else inherited onError.
 */
package com.calrinex;

/**
 * facebookログインのコールバック
 */
public abstract class OnFacebookLoginCallback extends CalrinexCallback {
    public abstract void onSuccess(String uniqueId, String name);
}
