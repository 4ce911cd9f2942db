package com.unity3d.ads.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import standin.PlaceholderAds;

/**
 * Stand-in for Unity Ads 1.x (no ad server can be had here): init fetches a video when online
 * (onFetchCompleted, else onFetchFailed); show plays a fetched one as a full-screen placeholder
 * (onShow, onVideoStarted), which completes after 15 seconds (onVideoCompleted, not skipped);
 * closing it hides it (onHide; a video closed early is reported skipped first) and the next
 * video is fetched.
 */
public final class UnityAds {
    private static final int COLOR = 0xFF263238;
    /**
     * Every video runs exactly 15 seconds here; real ad videos differ in length.
     */
    private static final long VIDEO_MILLIS = 15000;
    private static final String REWARD_ITEM = "reward";
    private static Activity activity;
    private static IUnityAdsListener listener;
    private static boolean fetched;

    private UnityAds() {
    }

    public static boolean init(Activity activity, String gameId, IUnityAdsListener listener) {
        UnityAds.activity = activity;
        UnityAds.listener = listener;
        fetch();
        return true;
    }

    private static void fetch() {
        fetched = false;
        PlaceholderAds.later(() -> {
            fetched = PlaceholderAds.online(activity);
            if (fetched) {
                listener.onFetchCompleted();
            } else {
                listener.onFetchFailed();
            }
        });
    }

    public static boolean show() {
        if (!fetched) {
            return false;
        }
        fetched = false;
        final boolean[] completed = {false};
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable complete = () -> {
            completed[0] = true;
            listener.onVideoCompleted(REWARD_ITEM, false);
        };
        PlaceholderAds.showFullScreen(activity, "Video", COLOR, () -> {
            handler.removeCallbacks(complete);
            if (!completed[0]) {
                listener.onVideoCompleted(REWARD_ITEM, true);
            }
            listener.onHide();
            fetch();
        });
        listener.onShow();
        listener.onVideoStarted();
        handler.postDelayed(complete, VIDEO_MILLIS);
        return true;
    }
}
