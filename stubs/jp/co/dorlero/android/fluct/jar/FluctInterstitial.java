package jp.co.dorlero.android.fluct.jar;

import android.content.Context;
import android.content.Intent;

import standin.PlaceholderAds;

/**
 * Stand-in for Fluct's interstitial (no ad server can be had here): when online,
 * showIntersitialAd opens the media's ad full screen in FluctInterstitialActivity and reports
 * status 0; offline it reports status 2 and shows nothing.
 */
public class FluctInterstitial {
    private final Context context;
    private final String mediaId;
    private FluctInterstitialCallback callback;

    public interface FluctInterstitialCallback {
        void onReceiveAdInfo(int status);
    }

    public FluctInterstitial(Context context, String mediaId) {
        this.context = context;
        this.mediaId = mediaId;
    }

    public void setFluctInterstitialCallback(FluctInterstitialCallback callback) {
        this.callback = callback;
    }

    public void showIntersitialAd() {
        if (!PlaceholderAds.online(context)) {
            callback.onReceiveAdInfo(2);
            return;
        }
        context.startActivity(new Intent(context, FluctInterstitialActivity.class)
                .putExtra(FluctInterstitialActivity.EXTRA_MEDIA_ID, mediaId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        callback.onReceiveAdInfo(0);
    }
}
