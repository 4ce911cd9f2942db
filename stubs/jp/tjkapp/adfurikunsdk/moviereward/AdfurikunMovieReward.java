package jp.tjkapp.adfurikunsdk.moviereward;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import standin.PlaceholderAds;

/**
 * Stand-in for Adfurikun's movie reward (no ad server can be had here): once started and resumed,
 * it prepares a video when online (onPrepareSuccess); play shows a prepared one as a full-screen
 * placeholder (onStartPlaying), which finishes after 15 seconds (onFinishedPlaying); closing it
 * early fails the play (onFailedPlaying); closing reports onAdClose and the next video is
 * prepared.
 */
public class AdfurikunMovieReward {
    private static final int COLOR = 0xFF00695C;
    /**
     * Videos here always last 15 seconds; real ones differ.
     */
    private static final long VIDEO_MILLIS = 15000;
    private final Activity activity;
    private final MovieRewardData data;
    private AdfurikunMovieRewardListener listener;
    private boolean started;
    private boolean prepared;

    public AdfurikunMovieReward(String appId, Activity activity) {
        this.activity = activity;
        // Always one made-up network; real data names the serving network.
        this.data = new MovieRewardData("stand-in", "Adfurikun " + appId);
    }

    public void setAdfurikunMovieRewardListener(AdfurikunMovieRewardListener listener) {
        this.listener = listener;
    }

    public void onStart() {
        started = true;
    }

    public void onResume() {
        if (started && !prepared) {
            prepare();
        }
    }

    private void prepare() {
        PlaceholderAds.later(() -> {
            if (PlaceholderAds.online(activity)) {
                prepared = true;
                listener.onPrepareSuccess();
            }
        });
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void play() {
        if (!prepared) {
            return;
        }
        prepared = false;
        final boolean[] finished = {false};
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable finish = () -> {
            finished[0] = true;
            listener.onFinishedPlaying(data);
        };
        PlaceholderAds.showFullScreen(activity, "Video", COLOR, () -> {
            handler.removeCallbacks(finish);
            if (!finished[0]) {
                listener.onFailedPlaying(data);
            }
            listener.onAdClose(data);
            prepare();
        });
        listener.onStartPlaying(data);
        handler.postDelayed(finish, VIDEO_MILLIS);
    }
}
