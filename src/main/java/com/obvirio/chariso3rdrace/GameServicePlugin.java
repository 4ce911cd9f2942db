/*
 * Bridges calls from game scenes to Google Play Games through one shared static GameHelper. init
 * lazily creates the helper via getGameHelper and runs its setup on the UI thread. onStart then
 * starts the helper, and the show methods open the leaderboard or achievement screen, or a sign-in
 * prompt dialog when the user is not signed in. Each UI-facing call first checks that Google Play
 * services report SUCCESS and otherwise does nothing. Score submission and achievement unlocking
 * act only when signed in and drop any exception.
 */
package com.obvirio.chariso3rdrace;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.Games;

public class GameServicePlugin implements GameHelper.GameHelperListener {
	//以下変数
	private static final String TAG = "GameServicePlugin";
	/**
	 * Bit flags for the clients to request, read only when getGameHelper creates the helper, so a
	 * later change does not reach an existing helper.
	 */
	public static int mRequestedClients = GameServicePlugin.CLIENT_GAMES;
	public static GameHelper mHelper = null;
	/**
	 * Passed as-is to mHelper.setup in init; it starts out null.
	 */
	public static GameHelper.GameHelperListener mLisner = null;
	public static boolean mDebugLog = false;

	public static final int CLIENT_GAMES = 1;
	public static final int CLIENT_PLUS = 2;
	public static final int CLIENT_APPSTATE = 4;
	public static final int CLIENT_ALL = 15;

	//以下コールバックメソッド(GameHelperListener継承用)
	@Override
	public void onSignInFailed() {
	}
	@Override
	public void onSignInSucceeded() {
	}

	//以下publicメソッド群

	//GameHelper生成、セットアップ開始
	public static void init(final Activity activity, String sceneName ){
		Log.d("GameServicePlugin add sceneName = ", sceneName);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS) {
					// mHelperが未生成なら先に生成しておく
					if (mHelper == null) {
						getGameHelper(activity);
					}
					mHelper.setup(mLisner);
				}
			}
		});

	}

	//GameHelper開始
	public static void onStart(final Activity activity, String sceneName ){
		Log.d("GameServicePlugin open sceneName = ", sceneName);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS) {
					mHelper.onStart(activity);//これを呼ぶ前にオブジェクトの生成が必要
				}
			}
		});

	}

	//リーダーボード画面を開く
	public static void onShowLeaderboards(final Activity activity, String sceneName) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS) {
					onShowLeaderboardsRequested(activity);//これを呼ぶ前にオブジェクトの生成が必要
				}
			}
		});
	}

	//アチーブメント画面を開く
	public static void onShowAchievements(final Activity activity, String sceneName) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS) {
					onShowAchievementsRequested(activity);//これを呼ぶ前にオブジェクトの生成が必要
				}
			}
		});
	}

	//以下publicメソッド群
	public static GameHelper getGameHelper(Activity activity){
		// Creates the helper once; later calls return that same instance and ignore the activity
		// passed in.
		if(mHelper == null) {
			Log.d(TAG, " getGameHelper 1");
			mHelper = new GameHelper(activity, mRequestedClients);
			mHelper.enableDebugLog(mDebugLog);
			Log.d(TAG, " getGameHelper 2");
		}
		return mHelper;
	}
	public static void onShowLeaderboardsRequested(Activity activity) {
		// Any exception, including a NullPointerException when init has not yet created mHelper,
		// is caught and ignored.
		try {
			if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS) {
				if (mHelper.isSignedIn()) {
					// Both screens use request code 5001, so a result handler cannot tell the
					// leaderboard screen from the achievement screen by code alone.
					activity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mHelper.getApiClient()), 5001);
				} else {
					BaseGameUtils.makeSimpleDialog(activity, "Please sign in to view leaderboards.").show();
				}
			}
		} catch (Exception e){
		}
	}
	public static void onShowAchievementsRequested(Activity activity) {
		try {
			if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS) {
				if (mHelper.isSignedIn()) {
					activity.startActivityForResult(Games.Achievements.getAchievementsIntent(mHelper.getApiClient()), 5001);
				} else {
					BaseGameUtils.makeSimpleDialog(activity, "Please sign in to view achievements.").show();
				}
			}
		} catch (Exception e){
		}
	}
	public static boolean gpgsIsSignedIn(Activity activity) {
		boolean isSignedIn = false;
		try {
			// Returns false until getGameHelper has created the helper.
			if (mHelper == null) {
				return false;
			}
		}catch(Exception e){
			return isSignedIn;
		}
		isSignedIn = mHelper.isSignedIn();
		return isSignedIn;
	}
	public static void requestUnlockAchievement(String achievementId) {
		try {
			if (mHelper.isSignedIn()) {
				Games.Achievements.unlock(mHelper.getApiClient(), achievementId);
				Log.d(TAG, " requestUnlockAchievement 2 achievementId = "+achievementId);
			}
		} catch (Exception e){
		}
	}
	//ハイスコアを記録
	public static void requestSendHiscore(String leaderboardId, int hiscore) {
		try {
			if (mHelper.isSignedIn()) {
				// Runs on the caller's thread, unlike the show methods; nothing happens when
				// signed out, and errors such as a null helper are discarded.
				Games.Leaderboards.submitScore(mHelper.getApiClient(), leaderboardId, hiscore);
				Log.d(TAG, " requestSendHiscore 2 leaderboardId = "+leaderboardId+"  hiscore = "+String.valueOf(hiscore));
			}
		} catch (Exception e){
		}
	}
}
