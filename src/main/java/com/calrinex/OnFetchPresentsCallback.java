/*
 * Delivers received presents as CalrinexPresent objects; failures arrive through inherited
 * onError.
 */
package com.calrinex;

import java.util.List;

/**
 * プレゼント一覧取得のコールバック
 */
public abstract class OnFetchPresentsCallback extends CalrinexCallback {
    public abstract void onSuccess(List<CalrinexPresent> presents);
}
