/*
 * Places ADG and Google Publisher banner views into the calling Activity as full-screen
 * LinearLayout overlays, chosen by a scene key string. The dialog and big-banner ads follow a
 * two-step flow: add() attaches them hidden and starts loading, and open() later finds their
 * containers by view id and makes them visible. The playing and result banners are built fresh on
 * each open(). close() hides every ADG view it holds and detaches only the playing and result
 * containers, so the dialog and big-banner containers stay in the view tree for reuse. Every
 * public method posts its work to the UI thread, and all views are kept in static fields shared
 * across Activities.
 */
package RalbeVia.ads.chariso3AdsProvider;

import android.app.Activity;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.socdm.d.adgeneration.ADG;
import com.socdm.d.adgeneration.ADGConsts;
import com.socdm.d.adgeneration.ADGListener;

/**
 * Each scene key maps to one branch in add() or open(); a key that matches no branch is ignored
 * without error.
 */
public class ADGPlugin {
	
	////////////////////////////////////////////////////////////////////////
	// ログタグ
	////////////////////////////////////////////////////////////////////////
	private static final String _ADGPluginLogTag = "ADGPlugin";
	
	////////////////////////////////////////////////////////////////////////
	// 変数
	////////////////////////////////////////////////////////////////////////
	
	//メディアIDアドジェネ用
	private static final String MEDIAID_TITLE = "YOUR_ADG_BANNER_LOCATION_ID";
	private static final String MEDIAID_PLAYING = "YOUR_ADG_BANNER_LOCATION_ID";
	private static final String MEDIAID_DIALOG = "YOUR_ADG_RECT_LOCATION_ID";
	private static final String MEDIAID_BIGBANNER = "YOUR_ADG_LARGE_LOCATION_ID";
	private static final String MEDIAID_RESULT = "YOUR_ADG_RESULT_LOCATION_ID";
	
	//シーン名キーアドジェネ用
	private static final String STR_TITLE = "title_banner_adgene";
	/**
	 * Keys are compared with equals on the caller's string, so a null sceneName throws inside the
	 * posted Runnable rather than at the call site.
	 */
	private static final String STR_PLAYING = "playing_banner_adgene";
	private static final String STR_DIALOG = "dialog_rectangle_adgene";
	private static final String STR_BIGBANNER = "dialog_bigbanner_adgene";
	private static final String STR_RESULT = "result_banner_adgene";
	
	//シーン名キーアドフラクト用
	private static final String STR_PLAYING_ADX = "playing_banner_fluct";
	/**
	 * These two keys select Google Publisher banners rather than ADG views, but they share the
	 * layoutPlaying and layoutResult containers with the ADG keys.
	 */
	private static final String STR_RESULT_ADX = "result_banner_fluct";
	
	/**
	 * Ratio base for bannerH: display height times 580 divided by 960, with integer math
	 * multiplying first, so a 1920-pixel display gives 1920*580/960 = 1160; the value is only
	 * logged.
	 */
	private static final int APP_BASE_HEIGHT = 960;
	private static final int DIALOGBIGBANNER_BASE_HEIGHT = 580;
	
	//Adg
	private static ADG adgTitle = null;
	/**
	 * Each field holds the most recently built ADG for its scene; close() reads them to hide
	 * whatever is current.
	 */
	private static ADG adgPlaying = null;
	private static ADG adgDialog = null;
	private static ADG adgBigBanner = null;
	private static ADG adgResult = null;
	
	/**
	 * Containers are kept so close() can remove them from their parent; layoutDialog and
	 * layoutBigBanner are written but later looked up by id instead.
	 */
	private static LinearLayout layoutTitle = null;
	private static LinearLayout layoutPlaying = null;
	private static LinearLayout layoutDialog = null;
	private static LinearLayout layoutBigBanner = null;
	private static LinearLayout layoutResult = null;
	
	/**
	 * Container ids set with setId so open() can find the dialog and big-banner layouts again
	 * through findViewById.
	 */
	private final static int id_title = 1097299042;
	private final static int id_playing = 1097298018;
	private final static int id_dialog = 1097294962;
	private final static int id_bigbanner = 1097294946;
	private final static int id_result = 1097298530;
	
	static boolean isTest = true;
	
	/**
	 * Creates the dialog and big-banner containers and adds them to the Activity. Other scene
	 * names do nothing. Each ad is started once attached, and onReceiveAd hides it, so nothing is
	 * shown until open() is called with the same scene.
	 */
	public static void add(final Activity activity, final String sceneName)
	{
		// Runs on the UI thread because it creates views and adds them to the content view.
		activity.runOnUiThread(new Runnable() 
		{
			
	          @Override
	          public void run() {
        	  
	        	  //Dialog
	        	  if(sceneName.equals(STR_DIALOG))
	        	  {
	        		  Display disp = activity.getWindowManager().getDefaultDisplay();
	                  DisplayMetrics metrics = new DisplayMetrics();
	                  disp.getMetrics(metrics);
	                  // Computed and logged only; the layout below uses fixed padding instead of
	                  // this height.
	                  int bannerH = disp.getHeight() * DIALOGBIGBANNER_BASE_HEIGHT / APP_BASE_HEIGHT;
	            	  Log.d(_ADGPluginLogTag, "ADGPlugin bigbannerH = " + String.valueOf(bannerH));
	              		  
	            		  layoutDialog = new LinearLayout(activity);
	              		  layoutDialog.setId(id_dialog);
	              		  // 130 pixels of top padding pushes the centred rectangle down; open()
	              		  // sets the same value again when it reveals the ad.
	              		  layoutDialog.setPadding(0, 130, 0, 0);
	              		  layoutDialog.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
	              		  // Alpha 1 out of 255 gives a near-transparent background over the
	              		  // full-screen container.
	              		  layoutDialog.setBackgroundColor( Color.argb(1, 0, 0, 1));
	      			  
	              		  adgDialog = new ADG(activity);
		        		  
		        		  adgDialog.setLocationId(MEDIAID_DIALOG);
		        		  adgDialog.setAdFrameSize(ADG.AdFrameSize.RECT);
		        		  adgDialog.setAdListener(new ADGListener() {
		        			    @Override
		        			    public void onReceiveAd() {
		        			        // 広告取得成功の時に呼ばれます
		        			    	adgDialog.setVisibility(View.INVISIBLE);
		        			    	Log.d(_ADGPluginLogTag, "adgDialog onReceiveAd");
		        			    }
		        			 
		        			    @Override
		        			    public void onFailedToReceiveAd(ADGConsts.ADGErrorCode errorCode) {
		        			        // 広告取得失敗の時に呼ばれます
		        			         Log.d(_ADGPluginLogTag, "adgDialog onFailedToReceiveAd");
		        			         // Every case only breaks, so after a failed load the dialog
		        			         // ad is not restarted here.
		        			         switch (errorCode) {
		        			         case EXCEED_LIMIT:
		        			           // 広告枠の上限に達しています。
		        			           break;
		        			         case NEED_CONNECTION:
		        			           // ネットワーク未接続になっています。
		        			           break;
		        			         default:
		        			           break;
		        			         }
		        			    }
		        			 
		        			    @Override
		        			    public void onOpenUrl() {
		        			        // クリック時に呼ばれます
		        			         Log.d(_ADGPluginLogTag, "onOpenUrl");
		        			    }
		        			});
		        		 
			              // The view goes into the container, the container into the Activity, and
			              // only then is start() called, so the ad loads while already attached.
			              layoutDialog.addView(adgDialog); 	
			              activity.addContentView(layoutDialog, new LinearLayout.LayoutParams(
			                          ViewGroup.LayoutParams.MATCH_PARENT,
			                          ViewGroup.LayoutParams.MATCH_PARENT));
			              adgDialog.start();
		        	  }
	        	  
	        	  //BigBanner
	        	  if(sceneName.equals(STR_BIGBANNER))
	        	  {
	        		  Display disp = activity.getWindowManager().getDefaultDisplay();
	                  DisplayMetrics metrics = new DisplayMetrics();
	                  disp.getMetrics(metrics);
	                  // Same integer ratio as the dialog branch, also only logged.
	                  int bannerH = disp.getHeight() * DIALOGBIGBANNER_BASE_HEIGHT / APP_BASE_HEIGHT;
	            	  Log.d(_ADGPluginLogTag, "ADGPlugin bigbannerH = " + String.valueOf(bannerH));
	              		  
	            		  layoutBigBanner = new LinearLayout(activity);
	            		  layoutBigBanner.setId(id_bigbanner);
	            		  // The big banner sits at the bottom with 50 pixels of left padding,
	            		  // which open() reapplies when showing it.
	            		  layoutBigBanner.setPadding(50, 0, 0, 0);
	            		  layoutBigBanner.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
	            		  layoutBigBanner.setBackgroundColor( Color.argb(1, 0, 0, 1));
	      			  
	            		  adgBigBanner = new ADG(activity);
		        		  
		        		  adgBigBanner.setLocationId(MEDIAID_BIGBANNER);
		        		  adgBigBanner.setAdFrameSize(ADG.AdFrameSize.LARGE);
		        		  adgBigBanner.setAdListener(new ADGListener() {
		        			    @Override
		        			    public void onReceiveAd() {
		        			        // 広告取得成功の時に呼ばれます
		        			    	adgBigBanner.setVisibility(View.INVISIBLE);
		        			    	Log.d(_ADGPluginLogTag, "adgBigBanner onReceiveAd");
		        			    }
		        			 
		        			    @Override
		        			    public void onFailedToReceiveAd(ADGConsts.ADGErrorCode errorCode) {
		        			        // 広告取得失敗の時に呼ばれます
		        			         Log.d(_ADGPluginLogTag, "adgBigBanner onFailedToReceiveAd");
		        			         // No retry on any error code, unlike the playing and result
		        			         // banners in open().
		        			         switch (errorCode) {
		        			         case EXCEED_LIMIT:
		        			           // 広告枠の上限に達しています。
		        			           break;
		        			         case NEED_CONNECTION:
		        			           // ネットワーク未接続になっています。
		        			           break;
		        			         default:
		        			           break;
		        			         }
		        			    }
		        			 
		        			    @Override
		        			    public void onOpenUrl() {
		        			        // クリック時に呼ばれます
		        			         Log.d(_ADGPluginLogTag, "onOpenUrl");
		        			    }
		        			});
		        		 
			              layoutBigBanner.addView(adgBigBanner); 	
			              activity.addContentView(layoutBigBanner, new LinearLayout.LayoutParams(
			                          ViewGroup.LayoutParams.MATCH_PARENT,
			                          ViewGroup.LayoutParams.MATCH_PARENT));
			              // After start() the loaded ad is hidden by its listener, so it waits in
			              // the tree until open() with STR_BIGBANNER.
			              adgBigBanner.start();
	        	  }
        	  
		     }
		});
	}
	
	/**
	 * Creates and shows the playing and result banners each call, or reveals the dialog and
	 * big-banner ads that add() prepared; an unmatched key does nothing.
	 */
	public static void open(final Activity activity, final String sceneName)
	{
		
		Log.d(_ADGPluginLogTag, "ADGPlugin open--1-------------------------"
		+ "sceneName = " + sceneName	
				);
		
		activity.runOnUiThread(new Runnable() 
		{
	          @Override
	          public void run() {
	        	  
	        	  Log.d(_ADGPluginLogTag, "ADGPlugin open--2-------------------------"
	              		);
	        	  
	        	  // Each call builds a new container and ADG and overwrites layoutPlaying and
	        	  // adgPlaying, so close() can only hide and detach the most recent ones.
	        	  if(sceneName.equals(STR_PLAYING))
	        	  {
	        		  Display disp = activity.getWindowManager().getDefaultDisplay();
	                  DisplayMetrics metrics = new DisplayMetrics();
	                  disp.getMetrics(metrics);
	              		  
	            		  layoutPlaying = new LinearLayout(activity);
	            		  layoutPlaying.setId(id_playing);
	            		  layoutPlaying.setPadding(0, 0, 0, 0);
	            		  layoutPlaying.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
	            		  layoutPlaying.setBackgroundColor( Color.argb(1, 0, 0, 1));
	      			  
	              		  adgPlaying = new ADG(activity);
		        		  
		        		  adgPlaying.setLocationId(MEDIAID_PLAYING);
		        		  adgPlaying.setAdFrameSize(ADG.AdFrameSize.SP);
		        		  adgPlaying.setAdListener(new ADGListener() {
		        			    @Override
		        			    public void onReceiveAd() {
		        			        // 広告取得成功の時に呼ばれます
		        			         Log.d(_ADGPluginLogTag, "onReceiveAd");
		        			    }
		        			 
		        			    @Override
		        			    public void onFailedToReceiveAd(ADGConsts.ADGErrorCode errorCode) {
		        			        // 広告取得失敗の時に呼ばれます
		        			         Log.d(_ADGPluginLogTag, "onFailedToReceiveAd");
		        			         switch (errorCode) {
		        			         case EXCEED_LIMIT:
		        			           // 広告枠の上限に達しています。
		        			           break;
		        			         case NEED_CONNECTION:
		        			           // ネットワーク未接続になっています。
		        			           break;
		        			         default:
		        			        	 // Any error other than EXCEED_LIMIT or NEED_CONNECTION
		        			        	 // starts a new load on the same view; those two codes
		        			        	 // leave it stopped.
		        			        	 adgPlaying.start();
		        			           break;
		        			         }
		        			    }
		        			 
		        			    @Override
		        			    public void onOpenUrl() {
		        			        // クリック時に呼ばれます
		        			         Log.d(_ADGPluginLogTag, "onOpenUrl");
		        			    }
		        			});
		        		 
			              // Unlike the dialog and big-banner listeners, these listeners never hide
			              // the view, so the banner shows as soon as it loads.
			              adgPlaying.setVisibility(View.VISIBLE);
			              
			              layoutPlaying.addView(adgPlaying); 	
			              activity.addContentView(layoutPlaying, new LinearLayout.LayoutParams(
			                          ViewGroup.LayoutParams.MATCH_PARENT,
			                          ViewGroup.LayoutParams.MATCH_PARENT));
		        	  adgPlaying.start();
		        	  }
	        	  else if(sceneName.equals(STR_PLAYING_ADX))
	        	  {
	                  // Only the metrics are filled; no size value from them is used in this
	                  // branch.
	                  DisplayMetrics metrics = new DisplayMetrics();
	        		  activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	        			  
	        			  layoutPlaying = new LinearLayout(activity);
	        			  layoutPlaying.setId(id_playing);
	        			  layoutPlaying.setPadding(0, 0, 0, 0);
	        			  layoutPlaying.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
	        			  layoutPlaying.setBackgroundColor( Color.argb(1, 0, 0, 1));
	        			  
	        			  // The Google banner is not stored in any field; it leaves the screen
	        			  // only when close() removes layoutPlaying.
	        			  PublisherAdView adView = new PublisherAdView(activity);
		            	  adView.setAdSizes(AdSize.BANNER);
		            	  adView.setAdUnitId("/YOUR_NETWORK_CODE/YOUR_FOOTER_BANNER_AD_UNIT"); //広告ユニットID設定
		            	  adView.setVisibility(View.VISIBLE);
		        		  PublisherAdRequest.Builder adRequestBuilder = new PublisherAdRequest.Builder();//広告リクエストを作成
	            		  layoutPlaying.addView(adView);
		        		  // The request is built and loaded after the view joins the container but
		        		  // before the container is attached to the Activity.
		        		  adView.loadAd(adRequestBuilder.build());//広告を読み込ませる
	            		  activity.addContentView(layoutPlaying, new LinearLayout.LayoutParams(
		                          ViewGroup.LayoutParams.MATCH_PARENT,
		                          ViewGroup.LayoutParams.MATCH_PARENT));
	        	  }
	        	  else if(sceneName.equals(STR_RESULT_ADX))
	        	  {
	        		  Display disp = activity.getWindowManager().getDefaultDisplay();
	                  DisplayMetrics metrics = new DisplayMetrics();
	                  disp.getMetrics(metrics);
	        			  
	        			  // Shares layoutResult with STR_RESULT, so whichever of the two opened
	        			  // last is the one close() removes.
	        			  layoutResult = new LinearLayout(activity);
	        			  layoutResult.setId(id_result);
	        			  layoutResult.setPadding(0, 0, 0, 0);
	        			  layoutResult.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
	        			  layoutResult.setBackgroundColor( Color.argb(1, 0, 0, 1));
	        			  
	        			  PublisherAdView adView = new PublisherAdView(activity);
		            	  adView.setAdSizes(AdSize.BANNER);
		            	  // Same setup as the playing Google banner except for the ad unit and
		            	  // container.
		            	  adView.setAdUnitId("/YOUR_NETWORK_CODE/YOUR_RESULT_BANNER_AD_UNIT"); //広告ユニットID設定
		            	  adView.setVisibility(View.VISIBLE);
		        		  PublisherAdRequest.Builder adRequestBuilder = new PublisherAdRequest.Builder();//広告リクエストを作成
		        			 
	            		  layoutResult.addView(adView);
		        		  adView.loadAd(adRequestBuilder.build());//広告を読み込ませる
	            		  activity.addContentView(layoutResult, new LinearLayout.LayoutParams(
		                          ViewGroup.LayoutParams.MATCH_PARENT,
		                          ViewGroup.LayoutParams.MATCH_PARENT));
	        	  }
	        	  else if(sceneName.equals(STR_RESULT))
	        	  {
	        		  Display disp = activity.getWindowManager().getDefaultDisplay();
	                  DisplayMetrics metrics = new DisplayMetrics();
	                  disp.getMetrics(metrics);
	        			  
	        			  layoutResult = new LinearLayout(activity);
	        			  layoutResult.setId(id_result);
	        			  layoutResult.setPadding(0, 0, 0, 0);
	        			  layoutResult.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
	        			  layoutResult.setBackgroundColor( Color.argb(1, 0, 0, 1));
	        			  
	        			  // Like the playing branch, a fresh ADG replaces adgResult on every call.
	        			  adgResult = new ADG(activity);
		        		  
		        		  adgResult.setLocationId(MEDIAID_RESULT);
		        		  adgResult.setAdFrameSize(ADG.AdFrameSize.SP);
		        		  adgResult.setAdListener( new ADGListener() {
		        			    @Override
		        			    public void onReceiveAd() {
		        			        // 広告取得成功の時に呼ばれます
		        			         Log.d(_ADGPluginLogTag, "onReceiveAd");
		        			    }
		        			 
		        			    @Override
		        			    public void onFailedToReceiveAd(ADGConsts.ADGErrorCode errorCode) {
		        			        // 広告取得失敗の時に呼ばれます
		        			         Log.d(_ADGPluginLogTag, "onFailedToReceiveAd");
		        			         switch (errorCode) {
		        			         case EXCEED_LIMIT:
		        			           // 広告枠の上限に達しています。
		        			           break;
		        			         case NEED_CONNECTION:
		        			           // ネットワーク未接続になっています。
		        			           break;
		        			         default:
		        			        	 // Same retry rule as the playing banner: only errors
		        			        	 // outside the two named codes trigger another start().
		        			        	 adgResult.start();
		        			           break;
		        			         }
		        			    }
			        			 
		        			    @Override
		        			    public void onOpenUrl() {
		        			        // クリック時に呼ばれます
		        			         Log.d(_ADGPluginLogTag, "onOpenUrl");
		        			    }
		        			});
		        		 
			              adgResult.setVisibility(View.VISIBLE);
			        	 
			              layoutResult.addView(adgResult); 	
			              activity.addContentView(layoutResult, new LinearLayout.LayoutParams(
			                          ViewGroup.LayoutParams.MATCH_PARENT,
			                          ViewGroup.LayoutParams.MATCH_PARENT));
		              // start() comes after attachment, matching the order used in add().
		              adgResult.start();
	        	  }
	        	  else if(sceneName.equals(STR_BIGBANNER))
	        	  {
	        		  Log.d(_ADGPluginLogTag, "ADGPlugin STR_BIGBANNER open--1-------------------------");
	        		  Display disp = activity.getWindowManager().getDefaultDisplay();
	                  DisplayMetrics metrics = new DisplayMetrics();
	                  disp.getMetrics(metrics);
	                  int bannerH = disp.getHeight() * DIALOGBIGBANNER_BASE_HEIGHT / APP_BASE_HEIGHT;
	        		  
	        		  Log.d(_ADGPluginLogTag, "ADGPlugin open- bigbanner -3-------------------------"
	        				  );
	        		  // Returns null when add() was never called with STR_BIGBANNER for this
	        		  // Activity, in which case nothing below runs.
	        		  ViewGroup layoutBigBanner = (ViewGroup)activity.findViewById(id_bigbanner);
                	  
                	  if(layoutBigBanner != null)
                	  {
                		  Log.d(_ADGPluginLogTag, "ADGPlugin open- bigbanner -4-------------------------"
                 				);
                		  
                		  // The cast holds because add() builds this id's view as a LinearLayout.
                		  LinearLayout layout =  (LinearLayout)layoutBigBanner;
                		  layout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                		  
            			  // The first child is the ADG that add() placed in this container;
            			  // getChildAt returns null if the container has no children.
            			  ADG childAdg = (ADG)layout.getChildAt(0);
            			  
            			  Log.d(_ADGPluginLogTag, "ADGPlugin open- bigbanner -5-------------------------"
            					);
            			  
            			  if(childAdg != null)
            			  {
            				  Log.d(_ADGPluginLogTag, "ADGPlugin open- bigbanner -6-------------------------"
                      					);
            				  
            				  childAdg.setVisibility(View.VISIBLE);
            				  // Reapplies the padding and background set in add(), so the reveal
            				  // works even if they were changed in between.
            				  layout.setPadding(50, 0, 0, 0);
            				  layout.setBackgroundColor( Color.argb(1, 0, 0, 1));
            				  
            				  // bringToFront reorders the child within its container, and
            				  // requestLayout asks for a new layout pass after the visibility
            				  // change.
            				  childAdg.bringToFront();
            				  childAdg.requestLayout();
            			  }
            			  
            			  // When add() ran only once, this is the same view as childAdg, so these
            			  // calls repeat the reveal through the static field.
            			  if(adgBigBanner != null)
            			  {
            				  Log.d(_ADGPluginLogTag, "ADGPlugin open- bigbanner -7-------------------------"
                      					);
            				  adgBigBanner.setVisibility(View.VISIBLE);
            				  adgBigBanner.bringToFront();
        				  	  adgBigBanner.requestLayout();
            			  }
                	  }
	        	  }
	        	  else if(sceneName.equals(STR_DIALOG))
	        	  {
	        		  Display disp = activity.getWindowManager().getDefaultDisplay();
	                  DisplayMetrics metrics = new DisplayMetrics();
	                  disp.getMetrics(metrics);
	                  int bannerH = disp.getHeight() * DIALOGBIGBANNER_BASE_HEIGHT / APP_BASE_HEIGHT;
	        		  
	        		  // Same lookup pattern as the big banner, keyed by id_dialog; a null result
	        		  // means add() did not prepare the dialog.
	        		  ViewGroup layoutDialog = (ViewGroup)activity.findViewById(id_dialog);
	        		  
	        		  Log.d(_ADGPluginLogTag, "ADGPlugin open- dialog -3-------------------------"
	        				  );
                	  
                	  if(layoutDialog != null)
                	  {
                		  Log.d(_ADGPluginLogTag, "ADGPlugin open- dialog -4-------------------------"
                 				);
                		  
                		  LinearLayout layout =  (LinearLayout)layoutDialog;
                		  
                		  layout.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
                		  
            			  ADG childAdg = (ADG)layout.getChildAt(0);
            			  
            			  Log.d(_ADGPluginLogTag, "ADGPlugin open- dialog -5-------------------------"
            					);
            			  
            			  if(childAdg != null)
            			  {
            				  Log.d(_ADGPluginLogTag, "ADGPlugin open- dialog -6-------------------------"
                      					);
            				  
            				  childAdg.setVisibility(View.VISIBLE);
            				  // Matches the 130-pixel top offset set in add().
            				  layout.setPadding(0, 130, 0, 0);
            				  layout.setBackgroundColor( Color.argb(1, 0, 0, 1));
            				  
            				  childAdg.bringToFront();
            				  childAdg.requestLayout();
            			  }
            			  
            			  if(adgDialog != null)
            			  {
            				  Log.d(_ADGPluginLogTag, "ADGPlugin open- dialog -7-------------------------"
                      					);
            				  // Covers the dialog through its static field as well as through the
            				  // found container's first child.
            				  adgDialog.setVisibility(View.VISIBLE);
            				  adgDialog.bringToFront();
            				  adgDialog.requestLayout();
            			  }
                	  }
	        	  }
	        	  		
	         }
		});
	}
	
	/**
	 * Hides every ADG view currently referenced, then detaches the result and playing containers;
	 * the dialog and big-banner containers stay attached and only hidden, which lets a later
	 * open() reveal them by id.
	 */
	public static void close(final Activity activity)
	{
		
		Log.d(_ADGPluginLogTag, "ADGPlugin close--1-------------------------"
				);
		
		activity.runOnUiThread(new Runnable() 
		{
	          @Override
	          public void run() {
	        	  
					  ViewGroup layout = null;
	        	  
	        	  // Each null check lets close() run before the matching ad was ever built.
	        	  if(adgBigBanner != null)
	        		  adgBigBanner.setVisibility(View.INVISIBLE);
	        	  
	        	  if(adgDialog != null)
	        		  adgDialog.setVisibility(View.INVISIBLE);
	        	  
	        	  if(adgResult != null)
	        		  adgResult.setVisibility(View.INVISIBLE);
	        	  
	        	  if(adgPlaying != null)
	        		  adgPlaying.setVisibility(View.INVISIBLE);
	        	  
	        	  // getParent is null once the container has already been removed, so a second
	        	  // close() does nothing here.
	        	  if(layoutResult != null)
	        	  {
	        		  layout = (ViewGroup)layoutResult.getParent();
						 
						 if(layout!= null)
						 {
							 layout.removeView(layoutResult);
							 layout = null;
						 }
	        	  }
	        	  
	        	  // Removing the container also removes any Google banner inside it, since that
	        	  // view is held nowhere else.
	        	  if(layoutPlaying != null)
	        	  {
	        		  layout = (ViewGroup)layoutPlaying.getParent();
						 
						 if(layout!= null)
						 {
							 layout.removeView(layoutPlaying);
							 layout = null;
						 }
	        	  }
	         }
		});
	}
	
/**
 * sceneName is only logged; the body does the same work as close(Activity) for every scene.
 */
public static void close(final Activity activity, final String sceneName)
	{
		
		Log.d(_ADGPluginLogTag, "ADGPlugin close--1-----------------------"
				+ "sceneName--"
				+ sceneName
				);
		
		activity.runOnUiThread(new Runnable() 
		{
	          @Override
	          public void run() {
	        	  
					  ViewGroup layout = null;
					  
	        	  // Hides all four ADG views regardless of which scene was named.
	        	  if(adgBigBanner != null)
	        		  adgBigBanner.setVisibility(View.INVISIBLE);
	        	  
	        	  if(adgDialog != null)
	        		  adgDialog.setVisibility(View.INVISIBLE);
	        	  
	        	  if(adgResult != null)
	        		  adgResult.setVisibility(View.INVISIBLE);
	        	  
	        	  if(adgPlaying != null)
	        		  adgPlaying.setVisibility(View.INVISIBLE);
	        	  
	        	  // The same detach steps as the other overload, so the dialog and big-banner
	        	  // containers also stay attached here.
	        	  if(layoutResult != null)
	        	  {
	        		  layout = (ViewGroup)layoutResult.getParent();
						 
						 if(layout!= null)
						 {
							 layout.removeView(layoutResult);
							 layout = null;
						 }
	        	  }
	        	  
	        	  if(layoutPlaying != null)
	        	  {
	        		  layout = (ViewGroup)layoutPlaying.getParent();
						 
						 if(layout!= null)
						 {
							 layout.removeView(layoutPlaying);
							 layout = null;
						 }
	        	  }
	         }
		});
	}

	/**
	 * Posts an empty Runnable to the UI thread; no ad or view state changes.
	 */
	public static void update(final Activity activity) 
	{
          activity.runOnUiThread(new Runnable() {

                  @Override
                  public void run() {
                  }
          });
  }
}
