/*
 * Score send result: ranking rows plus the Date of the next ranking update.
 */
package com.calrinex;

import java.util.Date;
import java.util.List;

/**
 * スコア送信のコールバック
 */
public abstract class OnSendScoreCallback extends CalrinexCallback {
    public abstract void onSuccess(List<RankingItem> items, Date nextUpdateRank);
}
