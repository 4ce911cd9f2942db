/*
 * Wraps a rewarded-video SDK object behind static methods that take an Activity and a scene name,
 * where the scene name is only logged. add builds the reward object on the UI thread and registers
 * a listener whose callbacks write isViewingVideo. open plays the ad if it is ready, or sets 0 if
 * not. Callers poll getIsViewingVideo and getMoviePrepared to follow progress, and open needs add
 * to have run first.
 */
package RalbeVia.ads.chariso3AdsProvider;

import android.app.Activity;
import android.util.Log;

import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieReward;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieRewardListener;
import jp.tjkapp.adfurikunsdk.moviereward.MovieRewardData;

public class RwVideoPlugin
{
    private static final String _AdfrikunVideoLogTag = "AdfrikunVideo";
	private static final String ADFURIKUN_APPID = "YOUR_ADFURIKUN_APP_ID";
    /**
     * volatile makes the assignment done on the UI thread visible to threads that poll
     * getMoviePrepared.
     */
    public static volatile AdfurikunMovieReward mReward = null;
    // 0: ad not prepared on open, 1: finished or closed, 2: initial, playing or failed
    public static int isViewingVideo = 2;

    /**
     * Each call builds a new reward object and listener, replacing whatever mReward held before.
     */
    public static void add( final Activity activity, String sceneName )
	{
		Log.d( _AdfrikunVideoLogTag , "RwVideoPlugin add sceneName = " + sceneName);
        // The SDK object and listener are built on the UI thread, so mReward stays null until this
        // Runnable runs; getMoviePrepared() answers 0 until then.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mReward = new AdfurikunMovieReward(ADFURIKUN_APPID, activity);
                mReward.setAdfurikunMovieRewardListener(new AdfurikunMovieRewardListener() {
                    public void onPrepareSuccess() {
                        Log.d(_AdfrikunVideoLogTag, "動画リワード広告の準備が完了しました。");
                    }
                    public void onStartPlaying(MovieRewardData data) {
                        isViewingVideo = 2;
                        Log.d(_AdfrikunVideoLogTag, "動画リワード広告の再生を開始しました。(" + data.adnetworkKey + ":" + data.adnetworkName + ")");
                    }
                    public void onFinishedPlaying(MovieRewardData data) {
                        // Finishing and closing both set 1, so this flag alone cannot tell a
                        // completed view from an early close.
                        isViewingVideo = 1;
                        Log.d(_AdfrikunVideoLogTag, "動画リワード広告の再生が完了しました。(" + data.adnetworkKey + ":" + data.adnetworkName + ")");
                    }
                    public void onFailedPlaying(MovieRewardData data) {
                        isViewingVideo = 2;
                        Log.d(_AdfrikunVideoLogTag, "動画リワード広告の再生が中断しました。(" + data.adnetworkKey + ":" + data.adnetworkName + ")");
                    }
                    public void onAdClose(MovieRewardData data) {
                        isViewingVideo = 1;
                        Log.d(_AdfrikunVideoLogTag, "動画リワード広告を閉じました。(" + data.adnetworkKey + ":" + data.adnetworkName + ")");
                    }
                });
                mReward.onStart();
                mReward.onResume();
            }
        });
    }

	public static void open( final Activity activity, String sceneName )
	{
        Log.d(_AdfrikunVideoLogTag, "RwVideoPlugin open sceneName = " + sceneName);
		activity.runOnUiThread( new Runnable()
		{
			public void run()
			{
                Log.d(_AdfrikunVideoLogTag, "AppLovin 動画なし");
                // mReward is read here without a null check, so this Runnable must run after the
                // one posted by add.
                if (mReward.isPrepared()) {
                    mReward.play();
                } else {
                    Log.d(_AdfrikunVideoLogTag, "動画広告の準備中です。");
                    // The 0 stays until a later playback callback writes 1 or 2.
                    isViewingVideo = 0;
                }
			}
		});
	}
	
	/**
	 * Posts an empty Runnable and changes no state.
	 */
	public static void close( final Activity activity, String sceneName )
	{
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{

			}
		});
	}

	public static int getIsViewingVideo()
	{
		return isViewingVideo;
	}

    public static int getMoviePrepared()
	{
        // The null check lets this be polled before add's Runnable has set mReward.
        if(mReward != null && mReward.isPrepared()){
            return 1;
        }else{
            return 0;
        }

	}
}
