/*
 * Wraps Unity Ads video in static calls posted to the activity's UI thread: add initializes the
 * SDK with a game id and an anonymous listener, and open shows a video only once a fetch has
 * completed. Two static fields carry SDK state between calls: isEnableUnityAds gates open, and
 * isViewingUnityAds, read through getIsViewingUnityAds, records the last show, hide or fetch
 * failure. The class's own IUnityAdsListener methods also set isEnableUnityAds on fetch events,
 * but init in add receives the anonymous listener, not an instance of this class.
 */
package RalbeVia.ads.chariso3AdsProvider;

import android.app.Activity;
import android.util.Log;

import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;

/******************************************************************************
 * UnityVideoAdsPlugin
 * Description
 *     Initializes Unity Ads and shows its video advertisement
 *
 ******************************************************************************/
public class UnityVideoAdsPlugin implements 
    IUnityAdsListener{

	private final static String _UnityAdsLogTag = "UnityAds";
	
    private final static boolean DIRECTTAP_TEST_MODE = false;
    private final static String DIRECTTAP_APPLICATION_CODE = "YOUR_APPLICATION_CODE";
    private final static String STR_UNITYADS = "unityads";
    private static int DIRECTTAP_ICON_SIZE = 60;
    /**
     * False until a fetch completes; while false, open does nothing.
     */
    private static boolean isEnableUnityAds = false;
    /**
     * Viewing state: starts at 2, onShow sets 2, onHide sets 1, onFetchFailed sets 0; it is public and readable
     * through getIsViewingUnityAds.
     */
    public static int isViewingUnityAds = 2;
    
    public UnityVideoAdsPlugin(){
         
    } 
    
    public static void add(final Activity activity, final String sceneName)
    {	
        Log.d("UnityVideoAdsPlugin add sceneName = ", sceneName);
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
		        // The listener passed here is the one whose callbacks update both static fields.
		        UnityAds.init(activity, "YOUR_UNITY_ADS_GAME_ID", new IUnityAdsListener() {

	            	@Override
	            	public void onHide(){
	                    Log.d(_UnityAdsLogTag, "Video was onHide!---------------------------");
	                    isViewingUnityAds = 1;
	            	}
	            	
	            	@Override
	            	public void onShow(){
	                    Log.d(_UnityAdsLogTag, "Video was onShow!---------------------------");
	                    isViewingUnityAds = 2;
	            	}
	            	
	            	@Override
	            	public void onVideoStarted(){
	                    Log.d(_UnityAdsLogTag, "Video was onVideoStarted!---------------------------");
	            	}
	            	
					@Override
					public void onVideoCompleted(String rewardItemKey, boolean skipped) {
						if(skipped){
		                    Log.d(_UnityAdsLogTag, "Video was onVideoCompleted skipped!---------------------------");
						} else {
		                    Log.d(_UnityAdsLogTag, "Video was onVideoCompleted not skipped!---------------------------");
						}
					}
					
					@Override
					public void onFetchCompleted() {
	                    Log.d(_UnityAdsLogTag, "UnityAdsActivity->onFetchCompleted()---------------------------");
	            		// From here on open calls UnityAds.show.
	            		isEnableUnityAds = true;
					}
					
					@Override
					public void onFetchFailed() {
	                    Log.d(_UnityAdsLogTag, "UnityAdsActivity->onFetchFailed()---------------------------");
	            		// A failed fetch both blocks open and marks the viewing state 0.
	            		isEnableUnityAds = false;
	                    isViewingUnityAds = 0;
					}
		        });
			}
		});
    }
    
    public static void open(final Activity activity,final String sceneName)
    {
    	Log.d(_UnityAdsLogTag, "UnityVideoAdsPlugin open sceneName = " + sceneName);

            //-----------------------
            // UIスレッドで実行する
            //-----------------------
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	// Until onFetchCompleted has run, open is a no-op: no video shows and
                	// isViewingUnityAds keeps its value.
                	if(isEnableUnityAds){
                		UnityAds.show();
                	}
                      
            }
        });
        
    }

    public static void close(final Activity activity,final String sceneName)
    {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			    if(sceneName.equals(STR_UNITYADS)){
			    }
            }
        });	
    }
    
    /**
     * The value is not reset between opens, so a 1 from an earlier hide stays until the next
     * onShow or fetch failure.
     */
    public static int getIsViewingUnityAds(){
    	return isViewingUnityAds;
    }

	@Override
	public void onHide() {
	}

	@Override
	public void onShow() {
	}

	@Override
	public void onVideoStarted() {
	}

	@Override
	public void onVideoCompleted(String rewardItemKey, boolean skipped) {
		// Only skipped completions are logged here.
		if(skipped){
            Log.d(_UnityAdsLogTag, "2 Video was skipped!");
		}
	}

	@Override
	public void onFetchCompleted() {
        Log.d(_UnityAdsLogTag, " 2 UnityAdsActivity->onFetchCompleted()");
		isEnableUnityAds = true;
	}

	@Override
	public void onFetchFailed() {
		// Blocks open, as the anonymous listener's onFetchFailed does, but leaves
		// isViewingUnityAds unchanged.
		isEnableUnityAds = false;
	}
}
