/*
 * Manages two full-screen interstitial ads, one from Google Mobile Ads and one from the ADG SDK,
 * all kept in static fields shared across calls and Activities. add() must run first: it builds
 * both ads for the calling Activity and starts loading them. open() then picks one ad by scene key
 * and shows it only if it is ready. close() rebuilds the Google ad or dismisses the ADG one. Each
 * public method posts its work to the UI thread. Listener callbacks keep the ADG readiness flag
 * current and reload each ad after it is closed.
 */
package RalbeVia.ads.chariso3AdsProvider;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.socdm.d.adgeneration.ADGConsts;
import com.socdm.d.adgeneration.interstitial.ADGInterstitial;
import com.socdm.d.adgeneration.interstitial.ADGInterstitialListener;

/**
 * Static holder for two interstitials: one Google ad keyed by "result_interstitial_fluct" and one
 * ADG ad keyed by STR_RESULT. All state is static; add() from another Activity builds both again
 * for it.
 */
public class ADGInterstitialPlugin {
	
	/**
	 * Incremented once each time open()'s UI task runs, whatever the scene key.
	 */
	private static int count = 0;
	
	////////////////////////////////////////////////////////////////////////
	// ログタグ
	////////////////////////////////////////////////////////////////////////
	private static final String _ADGPluginLogTag = "ADGPlugin";
	
	////////////////////////////////////////////////////////////////////////
	// 変数
	////////////////////////////////////////////////////////////////////////
	
	private static boolean isShow = false;
	
	//adx
	private static InterstitialAd mInterstitialAd;
	
	//Adg
	private static ADGInterstitial adgInterstitial = null;
	
	//広告を作ったActivity
	private static Activity adActivity = null;
	
	//メディアIDアドジェネ用
	private static final String MEDIAID_RESULT = "YOUR_ADG_INTERSTITIAL_LOCATION_ID";

	/**
	 * Scene key that open() and close() compare against to route to the ADG interstitial; the
	 * Google ad is routed by the literal "result_interstitial_fluct" instead.
	 */
	private static final String STR_RESULT = "result_interstitial_adgene";
	
	/**
	 * Builds both interstitials on the UI thread, once for each Activity that calls in; later calls
	 * from the same Activity do nothing. sceneName is not used here.
	 */
	public static void add(final Activity activity, final String sceneName)
	{
		// All building happens on the UI thread, so the static fields are only written there even
		// when add() is called from another thread.
		activity.runOnUiThread(new Runnable() 
		{
	          @Override
	          public void run() {
	        	  
	        	  // Builds again either on first use or when a different Activity calls in,
	        	  // because both ads are constructed with the Activity they will show over.
	        	  if(adgInterstitial == null || adActivity != activity)
	        	  {
	        		  adActivity = activity;
	        		  //adx
	        		  mInterstitialAd = new InterstitialAd(activity);
	        		  mInterstitialAd.setAdUnitId("/YOUR_NETWORK_CODE/YOUR_INTERSTITIAL_AD_UNIT");
	        		  // mInterstitialAd must already be assigned here, since
	        		  // requestNewInterstitial reads the static field rather than taking the ad as
	        		  // a parameter.
	        		  requestNewInterstitial();
	        		  // Starting the next load as soon as an ad closes means a later open() with
	        		  // the Google key finds isLoaded() true without another add().
	        		  mInterstitialAd.setAdListener(new AdListener() {
	        			    @Override
	        			    public void onAdClosed() {
	        			      requestNewInterstitial();
	        			    }
	        			  });
	        		  
	        		  //Adg
	    			  requestNewInterstitial();
	        		  // Replaces any earlier ADG instance, so its old listener can no longer
	        		  // change isShow through this field.
	        		  adgInterstitial = new ADGInterstitial(activity);
	        		  adgInterstitial.setLocationId(MEDIAID_RESULT);
	        		  adgInterstitial.setCloseButtonType(101);
	        		  adgInterstitial.setAdListener(new ADGInterstitialListener() {
	        			    @Override
	        			    public void onReceiveAd() {
	        			        // 広告取得成功の時に呼ばれます
	        			        Log.d(_ADGPluginLogTag, "ADGInterstitialPlugin onReceiveAd");
	        			        // isShow is the only readiness signal open() checks before calling
	        			        // show() on the ADG ad.
	        			        isShow = true;
	        			    }
	        			 
	        			    @Override
	        			    public void onFailedToReceiveAd(ADGConsts.ADGErrorCode errorCode) {
	        			        // 広告取得失敗の時に呼ばれます
	        			         Log.d(_ADGPluginLogTag, "ADGInterstitialPlugin onFailedToReceiveAd");
	        			        isShow = false;
	        			    }
	        			 
	        			    @Override
	        			    public void onCloseInterstitial() {
	        			        // 広告を閉じるときに呼ばれます
	        			         Log.d(_ADGPluginLogTag, "ADGInterstitialPlugin onCloseInterstitial");
	        			         // Reads the static field at callback time, so if open() has since
	        			         // replaced adgInterstitial, the new instance is the one
	        			         // preloaded.
	        			         adgInterstitial.preload();
	        			    }
	        			});
	        		  // The listener is attached before preload so that onReceiveAd or
	        		  // onFailedToReceiveAd is not missed.
	        		  adgInterstitial.preload();
	        	  }
	         }
		});
	}
	
	/**
	 * Sends a fresh, empty ad request to whatever InterstitialAd is currently in mInterstitialAd;
	 * calling it while that field is null would throw.
	 */
	private static void requestNewInterstitial() {
	    AdRequest adRequest = new AdRequest.Builder()
	    .build();
	    mInterstitialAd.loadAd(adRequest);
	  }
	
	/**
	 * accidentalClick is only logged. add() must have run first, because mInterstitialAd and
	 * adgInterstitial are used here without null checks.
	 */
	public static void open(final Activity activity, final String sceneName, final boolean accidentalClick)
	{
		Log.d(_ADGPluginLogTag, "ADGInterstitialPlugin open sceneName = " + sceneName);
		Log.d(_ADGPluginLogTag, "ADGInterstitialPlugin open isShow = " + isShow);
		Log.d(_ADGPluginLogTag, "ADGInterstitialPlugin open accidentalClick = " + accidentalClick);
		activity.runOnUiThread(new Runnable() 
		{
	          @Override
	          public void run() {
	        	  
	        	  // Any other scene key matches neither branch and only increments count; a null
	        	  // sceneName throws here.
	        	  if(sceneName.equals("result_interstitial_fluct"))
	        	  {
	        		  // If the Google ad has not finished loading, nothing is shown and no new
	        		  // request is made here.
	        		  if(mInterstitialAd.isLoaded()){
	        			  //adx
		        		  mInterstitialAd.show();
	        		  }
	        	  }
	        	  else if(sceneName.equals(STR_RESULT))
	        	  {
	        		  // Skips show() entirely while isShow is false, whether no load has finished
	        		  // yet or the last one failed.
	        		  if(isShow)
	        		  {
	        			  boolean res =  adgInterstitial.show();
		        		  Log.d(_ADGPluginLogTag, "ADGInterstitialPlugin adgInterstitial.show() res = " + res);
		        		  // A false result from show() drops the current instance and builds a new
		        		  // one bound to this call's Activity; adActivity is left unchanged, so a
		        		  // later add() from the same Activity still sees a match.
		        		  if(res == false)
		        		  {
		        			  //表示に失敗した為、アドジェネを再初期化
		        			  adgInterstitial = null;
		        			  // Same setup as in add(), repeated so the fresh instance reports
		        			  // through the same isShow flag.
		        			  adgInterstitial = new ADGInterstitial(activity);
		        			  adgInterstitial.setLocationId(MEDIAID_RESULT);
		        			  adgInterstitial.setCloseButtonType(101);
		        			  adgInterstitial.setAdListener(new ADGInterstitialListener() {
			        			    @Override
			        			    public void onReceiveAd() {
			        			        // 広告取得成功の時に呼ばれます
			        			        Log.d(_ADGPluginLogTag, "ADGInterstitialPlugin onReceiveAd");
			        			        isShow = true;
			        			    }
			        			 
			        			    @Override
			        			    public void onFailedToReceiveAd(ADGConsts.ADGErrorCode errorCode) {
			        			        // 広告取得失敗の時に呼ばれます
			        			        Log.d(_ADGPluginLogTag, "ADGInterstitialPlugin onFailedToReceiveAd");
			        			        isShow = false;
			        			    }
			        			 
			        			    @Override
			        			    public void onCloseInterstitial() {
			        			        // 広告を閉じるときに呼ばれます
			        			         Log.d(_ADGPluginLogTag, "ADGInterstitialPlugin onCloseInterstitial");
			        					adgInterstitial.preload();
			        			    }
		        			  });
			        		  adgInterstitial.preload();
		        		  }
	        		  }
	        	  }
	        	  
	        	  // Runs after either branch, including when nothing was shown.
	        	  count = count + 1;
	        	  
	         }
		});
	}
	
	/**
	 * The Google branch always rebuilds the ad (when one exists), and the ADG branch only
	 * dismisses it; a null sceneName throws.
	 */
	public static void close(final Activity activity, final String sceneName)
	{
		activity.runOnUiThread(new Runnable() 
		{
	          @Override
	          public void run() {
	        	  
	        	  if(sceneName.equals("result_interstitial_fluct"))
	        	  {
	        		  // A null check here means close() before add() does nothing for the Google
	        		  // key instead of throwing.
	        		  if(mInterstitialAd != null)
	        		  {
	        			  //adx
	        			  mInterstitialAd = null;
	        			  // The new ad is bound to the Activity passed to close(), which may
	        			  // differ from adActivity.
	        			  mInterstitialAd = new InterstitialAd(activity);
		        		  mInterstitialAd.setAdUnitId("/YOUR_NETWORK_CODE/YOUR_INTERSTITIAL_AD_UNIT");
		        		  requestNewInterstitial();
		        		  mInterstitialAd.setAdListener(new AdListener() {
		        			    @Override
		        			    public void onAdClosed() {
		        			      requestNewInterstitial();
		        			    }
		        			  });
	        		  }
	        	  }
	        	  else if(sceneName.equals(STR_RESULT))
	        	  {	
	        		  if(adgInterstitial != null)
	        		  {
	        			  // Dismissal keeps the same instance, so onCloseInterstitial, if the SDK
	        			  // fires it, preloads the next ad.
	        			  adgInterstitial.dismiss();
	        		  }
	        	  }
	         }
		});
	}
}
