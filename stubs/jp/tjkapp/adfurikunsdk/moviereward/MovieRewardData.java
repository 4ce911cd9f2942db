package jp.tjkapp.adfurikunsdk.moviereward;

/**
 * Stand-in for Adfurikun's movie reward data (see AdfurikunMovieReward): the ad network that
 * served the video.
 */
public class MovieRewardData {
    public String adnetworkKey;
    public String adnetworkName;

    MovieRewardData(String adnetworkKey, String adnetworkName) {
        this.adnetworkKey = adnetworkKey;
        this.adnetworkName = adnetworkName;
    }
}
