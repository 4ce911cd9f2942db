/*
 * Wraps the DirectTap full-screen ad in three static calls, each posted to the activity's UI
 * thread: add starts the SDK with the application code and test flag, open shows the full-screen
 * ad with a listener, and close dismisses it. open does not start the SDK itself; only add calls
 * the Starter. open's listener owns a spinner dialog that it shows while the SDK waits and hides
 * once the ad shows or cannot show.
 */
package RalbeVia.ads.chariso3AdsProvider;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

import com.directtap.DirectTap;
import com.directtap.DirectTapListener;

/******************************************************************************
 * DirectTapFullScreenPlugin
 * Description
 *     Starts DirectTap and displays its full-screen advertisement
 *
 ******************************************************************************/
public class DirectTapFullScreenPlugin
{
    private final static String DIRECTTAP_APPLICATION_CODE = "YOUR_APPLICATION_CODE";
    private final static boolean DIRECTTAP_TEST_MODE = false; 
    private static int DIRECTTAP_ICON_SIZE = 60;

    public DirectTapFullScreenPlugin(){}
    
    public static void add(final Activity activity, final String sceneName)
    {	
        Log.d("DirectTapFullScreenPlugin add sceneName = ", sceneName);
		// Posting to the UI thread lets add be called from any thread, while the SDK Starter
		// itself runs on the UI thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new DirectTap.Starter(activity, DIRECTTAP_APPLICATION_CODE)
											.setFullScreenOrientation(3)
											.setTestMode(DIRECTTAP_TEST_MODE)
											.start();
			}
		});
    }
    
    public static void open(final Activity activity,final String sceneName)
    {
        Log.d("DirectTapFullScreenPlugin open sceneName = ", sceneName);
    
        //-----------------------
        // UIスレッドで実行する
        //-----------------------
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

		    	// Each open call builds a new listener and so a new dialog field; no spinner state
		    	// is shared between opens.
		    	DirectTapListener directTapListener = new DirectTapListener() {

		    		private ProgressDialog progressDialog = null;

		    		@Override
		    		public void onStartWaiting(Activity activity) {
						// The check keeps a second onStartWaiting from stacking another spinner
						// over one that is still showing.
						if (progressDialog == null || ! progressDialog.isShowing()) {
				    		progressDialog = new ProgressDialog(activity);
				    		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				    		progressDialog.setMessage("Loading...");
				    		// Not cancelable, so the spinner stays until onShow or
				    		// onShowNotPossible dismisses it.
				    		progressDialog.setCancelable(false);
				    		progressDialog.show();
						}
		    		}
				
					@Override
					public void onDismiss(Activity activity,final int cause) {
						switch(cause) {
						default:
							break;
						}
					}

					@Override
					public void onShow(Activity activity) {
			    		Log.d("DirectTapFullScreenPlugin onShow ", "onShow");
						
						if (progressDialog != null && progressDialog.isShowing())
							progressDialog.dismiss();
					}

					@Override
					public boolean onShowNotPossible(Activity activity, final int cause) {
						// Without this dismiss, a failed show would leave the non-cancelable
						// spinner on screen.
						if (progressDialog != null && progressDialog.isShowing())
							progressDialog.dismiss();
						String causeStr;
						// Cause codes map to log text as 0 no application, 1 UI changed, 2 all
						// installed, 3 not loaded; any other value is logged with its number, e.g.
						// 7 gives "Cause unknown (7)".
						switch(cause) {
						case 1:
							causeStr = "UI changed";
							break;
						case 0:
							causeStr = "No application to display";
							break;
						case 2:
							causeStr = "All applications to display are installed on this device";
							break;
						case 3:
							causeStr = "Not yet fully loaded";
							break;
						default:
							causeStr = "Cause unknown (" + cause + ")";
							break;
						}
			    		Log.d("DirectTapFullScreenPlugin onShowNotPossible ", causeStr);
						return false;
					}

		        };
            	
		        // The listener is set before show so its callbacks, the spinner included, apply to
		        // this show.
		        DirectTap.FullScreen fullScreen = new DirectTap.FullScreen(activity)
                        .setNoWait(true)
                        .setDirectTapListener(directTapListener);
		        fullScreen.show();            	
		        
            }
        });        
    }

    public static void close(final Activity activity,final String sceneName)
    {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
		    	System.out.println("DirectTap.FullScreen.dismiss");
		    	// dismiss is static, so close needs no reference to the FullScreen that open
		    	// built.
		    	DirectTap.FullScreen.dismiss();
            }
        });	
    }
}
