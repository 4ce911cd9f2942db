/*
 * Shows a full-screen interstitial ad on the activity's UI thread, picking the media id by
 * matching the scene name against four known names. Any other name, the result name included,
 * falls back to the result media id. Each call builds a fresh FluctInterstitial with a new
 * callback and keeps no reference to either. A separate helper stores an int in the app's private
 * preferences on the caller's own thread.
 */
package RalbeVia.ads.chariso3AdsProvider;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import jp.co.dorlero.android.fluct.jar.FluctInterstitial;

public class FluctInterstitialViewPlugin {
	private static String currentSceneName = null;
	private static String userDefaultsKey_ = "retry-from-plugin";
	private static final String STR_TITLE = "title_interstitial";
	private static final String STR_LOT = "lot_interstitial";
	private static final String STR_NOLIFE = "nolife_interstitial";
	private static final String STR_RESULT = "result_interstitial_fluct";
	private static final String STR_REC = "rec_interstitial";
	private static final int idt_ = 1464230772;
	private static final int idg_ = 1464230759;
	private static final int idq_ = 1464230769;
	private static final int idr_ = 1464230770;
	private static final String MEDIAID_TITLE = "0000002550";
	private static final String MEDIAID_LOT = "0000004825";
	private static final String MEDIAID_NOLIFE = "0000002553";
	private static final String MEDIAID_RESULT = "0000002552";
	private static final String MEDIAID_REC = "0000004998";
	private static float FLUCT_WIDTH = 320;
	private static float FLUCT_HEIGHT = 270;
	
	
	/**
	 * The work is posted with runOnUiThread, so this method returns before the ad is built or
	 * shown and can be called from a thread other than the UI thread.
	 */
	public static void open(final Activity act, final String sceneName) {
		act.runOnUiThread(new Runnable() {
			public void run() {
				Log.d("FluctWebViewPlugin open run ", sceneName);
				// Matching calls equals on the constant, so names must match exactly, case
				// included; for example "Title_interstitial" fails all four tests and shows the
				// result ad.
				if(STR_TITLE.equals(sceneName)) {
					FluctInterstitialCallback callback = new FluctInterstitialCallback();
					// The ad object and its callback are local to this run, so nothing here can
					// later cancel, reuse or query it.
					FluctInterstitial interstitial = new FluctInterstitial(act.getApplicationContext(), MEDIAID_TITLE);
					interstitial.setFluctInterstitialCallback(callback);
					interstitial.showIntersitialAd();
				} else if(STR_LOT.equals(sceneName)) {
					FluctInterstitialCallback callback = new FluctInterstitialCallback();
					FluctInterstitial interstitial = new FluctInterstitial(act.getApplicationContext(), MEDIAID_LOT);
					interstitial.setFluctInterstitialCallback(callback);
					interstitial.showIntersitialAd();
				} else if(STR_NOLIFE.equals(sceneName)) {
					FluctInterstitialCallback callback = new FluctInterstitialCallback();
					FluctInterstitial interstitial = new FluctInterstitial(act.getApplicationContext(), MEDIAID_NOLIFE);
					interstitial.setFluctInterstitialCallback(callback);
					interstitial.showIntersitialAd();
				} else if(STR_REC.equals(sceneName)) {
					FluctInterstitialCallback callback = new FluctInterstitialCallback();
					FluctInterstitial interstitial = new FluctInterstitial(act.getApplicationContext(), MEDIAID_REC);
					interstitial.setFluctInterstitialCallback(callback);
					interstitial.showIntersitialAd();
				} else {
					FluctInterstitialCallback callback = new FluctInterstitialCallback();
					FluctInterstitial interstitial = new FluctInterstitial(act.getApplicationContext(), MEDIAID_RESULT);
					interstitial.setFluctInterstitialCallback(callback);
					interstitial.showIntersitialAd();
				}
			};

			// Local class declared inside the Runnable; one instance is handed to each
			// interstitial, and its single override receives the status code.
			class FluctInterstitialCallback implements FluctInterstitial.FluctInterstitialCallback{
				@Override
				public void onReceiveAdInfo(int i) {
					// i はステータスコードです。
				}
			}
		} );
	}
	public static void close(Activity act) {
		act.runOnUiThread( new Runnable() {
			public void run() {
			}
		});
	}
	public static void retry(Activity act) {
		act.runOnUiThread( new Runnable() {
			public void run() {

			}
		});
	}

	/**
	 * Writes to the preferences file named after the package, in private mode. commit writes
	 * synchronously. Any exception is swallowed, so a failed write is silent.
	 */
	public static void setPreferencesInt(Context context, String key, int value) {
		try {
			// Unlike open, this does not post to the UI thread; it runs and commits on whatever
			// thread the caller uses.
			SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
			editor.putInt(key, value);
			editor.commit();
		} catch (Exception e) {
		}
	}
}
