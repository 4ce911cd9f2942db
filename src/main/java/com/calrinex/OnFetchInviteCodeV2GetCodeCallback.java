/*
 * Delivers the v2 invite code string; failures arrive through inherited onError.
 */
package com.calrinex;

/**
 * 招待コード(v2)取得のコールバック
 */
public abstract class OnFetchInviteCodeV2GetCodeCallback extends CalrinexCallback {
    public abstract void onSuccess(String inviteCode);
}
