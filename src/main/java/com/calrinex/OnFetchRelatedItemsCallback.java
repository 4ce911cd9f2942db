/*
 * Delivers related items, each a RelatedItem subclass such as RelatedApp.
 */
package com.calrinex;

import java.util.List;

/**
 * 関連アイテム取得のコールバック
 */
public abstract class OnFetchRelatedItemsCallback extends CalrinexCallback {
    public abstract void onSuccess(List<RelatedItem> items);
}
