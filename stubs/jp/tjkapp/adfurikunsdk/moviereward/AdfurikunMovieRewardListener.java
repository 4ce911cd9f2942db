package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * Stand-in for Adfurikun's movie reward listener (see AdfurikunMovieReward).
 */
public interface AdfurikunMovieRewardListener {
    void onPrepareSuccess();

    void onStartPlaying(MovieRewardData data);

    void onFinishedPlaying(MovieRewardData data);

    void onFailedPlaying(MovieRewardData data);

    void onAdClose(MovieRewardData data);
}
