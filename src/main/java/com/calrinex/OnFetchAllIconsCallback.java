package com.calrinex;

import android.graphics.Bitmap;

import java.util.Map;

/**
 * アイコン一括取得のコールバック。An id without an icon maps to null.
 */
public abstract class OnFetchAllIconsCallback extends CalrinexCallback {
    /**
     * Keyed by the requested ids. Check each value for null before drawing it.
     */
    public abstract void onSuccess(Map<String, Bitmap> icons);
}
