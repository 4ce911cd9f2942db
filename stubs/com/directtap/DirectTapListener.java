package com.directtap;

import android.app.Activity;

/**
 * Stand-in for DirectTap's full-screen listener (see DirectTap). onShowNotPossible causes:
 * 0 no ad to display, 1 UI changed, 2 all advertised apps installed, 3 not yet loaded.
 */
public interface DirectTapListener {
    void onStartWaiting(Activity activity);

    void onDismiss(Activity activity, int cause);

    void onShow(Activity activity);

    boolean onShowNotPossible(Activity activity, int cause);
}
