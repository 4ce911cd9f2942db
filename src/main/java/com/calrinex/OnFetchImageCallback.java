/*
 * Image fetch result: the Bitmap plus the id string it answers.
 */
package com.calrinex;

import android.graphics.Bitmap;

/**
 * 画像取得のコールバック
 */
public abstract class OnFetchImageCallback extends CalrinexCallback {
    public abstract void onSuccess(String id, Bitmap image);
}
