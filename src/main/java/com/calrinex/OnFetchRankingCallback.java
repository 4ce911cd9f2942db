package com.calrinex;

import java.util.Date;
import java.util.List;

/**
 * ランキング取得のコールバック。nextUpdate is null where the server gives no time limit.
 */
public abstract class OnFetchRankingCallback extends CalrinexCallback {
    /**
     * Check nextUpdate for null before formatting or comparing it.
     */
    public abstract void onSuccess(List<RankingItem> items, Date nextUpdate);
}
