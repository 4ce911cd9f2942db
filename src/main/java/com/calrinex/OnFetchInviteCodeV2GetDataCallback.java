/*
 * Delivers the invite code, its invite count as a string, and InviteCodeV2 reward entries.
 */
package com.calrinex;

import java.util.List;

/**
 * 招待コード(v2)の招待数と報酬取得のコールバック
 */
public abstract class OnFetchInviteCodeV2GetDataCallback extends CalrinexCallback {
    public abstract void onSuccess(String inviteCode, String inviteCount, List<InviteCodeV2> rewards);
}
