/*
 * Receives the clicked RelatedItem. Unlike the callbacks, it has no onError.
 */
package com.calrinex;

/**
 * 関連アイテムがクリックされた時のコールバック
 */
public interface OnClickRelatedItemCallback {
    void onClick(RelatedItem item);
}
