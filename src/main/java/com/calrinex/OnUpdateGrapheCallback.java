/*
 * Result of asyncUpdateGraph: the resulting Friend list, or an onError failure.
 */
package com.calrinex;

import java.util.List;

/**
 * 友だち関係更新のコールバック
 */
public abstract class OnUpdateGrapheCallback extends CalrinexCallback {
    public abstract void onSuccess(List<Friend> friends);
}
