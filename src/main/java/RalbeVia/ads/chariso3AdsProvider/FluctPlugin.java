/*
 * Manages banner and icon ad views overlaid on an activity, with five scene names each tied to a
 * fixed view id and media id. add creates, at most once per scene, a full-screen LinearLayout
 * carrying that id through addContentView. The layout holds a single FluctPluginView that starts
 * invisible. open finds the layout by id, sets gravity, shows the view and fades it in. close
 * hides every ad view that exists. The view ids are the only state shared between calls: open and
 * close reach the layouts through findViewById, so calling open before add for a scene does
 * nothing. All view work is posted to the UI thread.
 */
package RalbeVia.ads.chariso3AdsProvider;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;

public class FluctPlugin {
    /**
     * Ids set on the wrapper layouts. add, open and close all find a scene's layout through these,
     * so each must stay unique among the activity's views.
     */
    private static final int id_title = 1181508468;
    private static final int id_playing = 1181508401;
    private static final int id_result = 1181508466;
    private static final int id_iconrec1 = 1181508467;
    private static final int id_iconrec2 = 1181508469;
    /**
     * Scene names callers pass in; add and open ignore any name that is not one of these five.
     */
    private static final String STR_TITLE = "title_banner_fluct";
    private static final String STR_PLAYING = "playing_banner_fluct";
    private static final String STR_RESULT = "result_banner_fluct";
    private static final String STR_ICONREC1 = "icon_rec1";
    private static final String STR_ICONREC2 = "icon_rec2";
    /**
     * Media ids handed to each scene's FluctPluginView, one per scene.
     */
    private static final String MEDIAID_TITLE = "0000002555";
    private static final String MEDIAID_PLAYING = "0000002557";
    private static final String MEDIAID_RESULT = "0000002559";
    private static final String MEDIAID_ICONREC1 = "0000005002";
    private static final String MEDIAID_ICONREC2 = "0000005004";
    
    /**
     * Adds the hidden ad layout for the scene unless it already exists.
     */
    public static void add (final Activity act, final String sceneName) {
        act.runOnUiThread( new Runnable() {
            public void run() {
                // equals is called on the argument, so a null sceneName throws
                // NullPointerException inside run on the UI thread, not in the caller.
                if(sceneName.equals(STR_TITLE)) {
                	// This lookup keeps add idempotent: a second add for the same scene finds the
                	// layout and returns, so a scene never gets two overlays.
                	if(act.findViewById(id_title)==null){
                		// getMetrics fills metrics from the default display; only scaledDensity is
                		// read below.
                		Display disp = act.getWindowManager().getDefaultDisplay();
                		DisplayMetrics metrics = new DisplayMetrics();
                		disp.getMetrics(metrics);
                		// addContentView adds this layout on top of the existing content rather
                		// than replacing it, and MATCH_PARENT makes it cover the whole content
                		// area.
                		LinearLayout linearlayout = new LinearLayout(act);
                		linearlayout.setId(id_title);
                		linearlayout.setPadding(0, 0, 0, 0);
                		act.addContentView(linearlayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                		// The constructor leaves the view invisible, so add alone shows nothing
                		// until open is called.
                		FluctPluginView view = new FluctPluginView(act, MEDIAID_TITLE);

                		// Width in pixels is 320 times scaledDensity, truncated by the int cast;
                		// scaledDensity 2.0 gives 640 px and 1.33 gives 425.6, cut to 425.
                		// scaledDensity also follows the user's font size setting, so a larger
                		// font widens the banner.
                		float realwidth = 320*metrics.scaledDensity;
                		int width=(int)realwidth;
                		
                		// Height is MATCH_PARENT, so the view spans the layout's full height; its
                		// placement comes from the gravity that open sets.
                		linearlayout.addView(view, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
                	}
                }
                else if(sceneName.equals(STR_PLAYING)) {
                	// Same steps as the title branch, using the playing id and media id.
                	if(act.findViewById(id_playing)==null){
                		Display disp = act.getWindowManager().getDefaultDisplay();
                		DisplayMetrics metrics = new DisplayMetrics();
                		disp.getMetrics(metrics);
                		LinearLayout linearlayout = new LinearLayout(act);
                		linearlayout.setId(id_playing);
                		linearlayout.setPadding(0, 0, 0, 0);
                		act.addContentView(linearlayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                		FluctPluginView view = new FluctPluginView(act, MEDIAID_PLAYING);

                		float realwidth = 320*metrics.scaledDensity;
                		int width=(int)realwidth;
                		
                		linearlayout.addView(view, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));

                	}
                	
                }
                else if(sceneName.equals(STR_RESULT)) {
                	// Same steps again, using the result id and media id.
                	if(act.findViewById(id_result)==null){
                		Display disp = act.getWindowManager().getDefaultDisplay();
                		DisplayMetrics metrics = new DisplayMetrics();
                		disp.getMetrics(metrics);
                		LinearLayout linearlayout = new LinearLayout(act);
                		linearlayout.setId(id_result);
                		linearlayout.setPadding(0, 0, 0, 0);
                		act.addContentView(linearlayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                		FluctPluginView view = new FluctPluginView(act, MEDIAID_RESULT);

                		float realwidth = 320*metrics.scaledDensity;
                		int width=(int)realwidth;
                		
                		linearlayout.addView(view, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));

                	}
                	
                }
                else if(sceneName.equals(STR_ICONREC1)) {
                	if(act.findViewById(id_iconrec1)==null){
                		Display disp = act.getWindowManager().getDefaultDisplay();
                		DisplayMetrics metrics = new DisplayMetrics();
                		disp.getMetrics(metrics);
                		LinearLayout linearlayout = new LinearLayout(act);
                		linearlayout.setId(id_iconrec1);
                		// Icon layouts get 208 px top and 20 px right padding in raw pixels, not
                		// scaled by density. With the right-top gravity set in open, this puts the
                		// icon 208 px down and 20 px in from the right edge on every screen.
                		linearlayout.setPadding(0, 208, 20, 0);
                		act.addContentView(linearlayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                		FluctPluginView view = new FluctPluginView(act, MEDIAID_ICONREC1);

                		// Icons are 80 times scaledDensity wide; for example, 160 px at 2.0.
                		float realwidth = 80*metrics.scaledDensity;
                		int width=(int)realwidth;
                		
                		linearlayout.addView(view, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
                	}
                }
                else if(sceneName.equals(STR_ICONREC2)) {
                	// Same as icon_rec1 with its own id and media id. Padding and width are
                	// identical, so both icons occupy the same spot if both are open.
                	if(act.findViewById(id_iconrec2)==null){
                		Display disp = act.getWindowManager().getDefaultDisplay();
                		DisplayMetrics metrics = new DisplayMetrics();
                		disp.getMetrics(metrics);
                		LinearLayout linearlayout = new LinearLayout(act);
                		linearlayout.setId(id_iconrec2);
                		linearlayout.setPadding(0, 208, 20, 0);
                		act.addContentView(linearlayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                		FluctPluginView view = new FluctPluginView(act, MEDIAID_ICONREC2);

                		float realwidth = 80*metrics.scaledDensity;
                		int width=(int)realwidth;
                		
                		linearlayout.addView(view, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
                	}
                }
            };
        } );
    }
    /**
     * Shows the scene's ad view with a fade-in.
     */
    public static void open (final Activity act, final String sceneName) {
        act.runOnUiThread( new Runnable() {
            public void run() {
            	if(sceneName.equals(STR_TITLE)) {
            		ViewGroup group = (ViewGroup)act.findViewById(id_title);
            		// A null group means add was never called for this scene, so open does
            		// nothing.
            		if(group!=null){
            			LinearLayout linearlayout = (LinearLayout)group;

            			// Centers the child horizontally at the bottom of the full-screen layout;
            			// the same value is passed on to the view below.
            			linearlayout.setGravity(Gravity.CENTER|Gravity.BOTTOM);

            			// The cast relies on child 0 being the FluctPluginView placed there by
            			// add. getChildAt returns null for an empty layout, which the next check
            			// handles.
            			FluctPluginView view = (FluctPluginView)linearlayout.getChildAt(0);

            			if(view!=null){
                    		view.visible(Gravity.CENTER|Gravity.BOTTOM);
                    		// Fades from fully transparent to opaque over 500 ms. The fade replays
                    		// on every open, even if the view is already visible.
                    		AlphaAnimation anime = new AlphaAnimation(0.0f, 1.0f);
                    		anime.setDuration( 500 );
                    		view.startAnimation(anime);
            			}
            		}
            	} else if(sceneName.equals(STR_PLAYING)) {
            		ViewGroup group = (ViewGroup)act.findViewById(id_playing);
            		if(group!=null){
            			LinearLayout linearlayout = (LinearLayout)group;

            			linearlayout.setGravity(Gravity.CENTER|Gravity.BOTTOM);

            			FluctPluginView view = (FluctPluginView)linearlayout.getChildAt(0);

            			if(view!=null){
                    		view.visible(Gravity.CENTER|Gravity.BOTTOM);
                    		AlphaAnimation anime = new AlphaAnimation(0.0f, 1.0f);
                    		anime.setDuration( 500 );
                    		view.startAnimation(anime);
            			}
            		}
            	} else if(sceneName.equals(STR_RESULT)) {
            		ViewGroup group = (ViewGroup)act.findViewById(id_result);
            		if(group!=null){
            			LinearLayout linearlayout = (LinearLayout)group;

            			linearlayout.setGravity(Gravity.CENTER|Gravity.BOTTOM);

            			FluctPluginView view = (FluctPluginView)linearlayout.getChildAt(0);

            			if(view!=null){
                    		view.visible(Gravity.CENTER|Gravity.BOTTOM);
                    		AlphaAnimation anime = new AlphaAnimation(0.0f, 1.0f);
                    		anime.setDuration( 500 );
                    		view.startAnimation(anime);
            			}
            		}
            	} else if(sceneName.equals(STR_ICONREC1)) {
            		ViewGroup group = (ViewGroup)act.findViewById(id_iconrec1);
            		if(group!=null){
            			LinearLayout linearlayout = (LinearLayout)group;

            			// Icons use right-top gravity so that the padding set in add determines
            			// their offset.
            			linearlayout.setGravity(Gravity.RIGHT|Gravity.TOP);

            			FluctPluginView view = (FluctPluginView)linearlayout.getChildAt(0);

            			if(view!=null){
                    		view.visible(Gravity.RIGHT|Gravity.TOP);
                    		AlphaAnimation anime = new AlphaAnimation(0.0f, 1.0f);
                    		anime.setDuration( 500 );
                    		view.startAnimation(anime);
            			}
            		}
            	} else if(sceneName.equals(STR_ICONREC2)) {
            		ViewGroup group = (ViewGroup)act.findViewById(id_iconrec2);
            		if(group!=null){
            			LinearLayout linearlayout = (LinearLayout)group;

            			linearlayout.setGravity(Gravity.RIGHT|Gravity.TOP);

            			FluctPluginView view = (FluctPluginView)linearlayout.getChildAt(0);

            			if(view!=null){
                    		view.visible(Gravity.RIGHT|Gravity.TOP);
                    		AlphaAnimation anime = new AlphaAnimation(0.0f, 1.0f);
                    		anime.setDuration( 500 );
                    		view.startAnimation(anime);
            			}
            		}
            	}
            };
        } );
    }    
    
    
    public static void update (final Activity act) {
        act.runOnUiThread( new Runnable() {
            public void run() {
            }
        });
    }
    
    /**
     * Hides every ad view that has been added.
     */
    public static void close (final Activity act) {
    	// All five ids are checked regardless of scene, and scenes never added are skipped by the
    	// null checks. Views are only made invisible and never removed, so a later open reuses
    	// them and add still finds the id and does not recreate them.
    	act.runOnUiThread( new Runnable() {
    		public void run() {
    			ViewGroup group;
    			
    			// group is reused for each lookup in turn.
    			group = (ViewGroup)act.findViewById(id_title);
    			if(group!=null){
    				FluctPluginView view = (FluctPluginView)group.getChildAt(0);
    				if(view!=null){
    					view.invisible();
    				}
    			}
    			group = (ViewGroup)act.findViewById(id_playing);
    			if(group!=null){
    				FluctPluginView view = (FluctPluginView)group.getChildAt(0);
    				if(view!=null){
    					view.invisible();
    				}
    			}
    			group = (ViewGroup)act.findViewById(id_result);
    			if(group!=null){
    				FluctPluginView view = (FluctPluginView)group.getChildAt(0);
    				if(view!=null){
    					view.invisible();
    				}
    			}
    			group = (ViewGroup)act.findViewById(id_iconrec1);
    			if(group!=null){
    				FluctPluginView view = (FluctPluginView)group.getChildAt(0);
    				if(view!=null){
    					view.invisible();
    				}
    			}
    			group = (ViewGroup)act.findViewById(id_iconrec2);
    			if(group!=null){
    				FluctPluginView view = (FluctPluginView)group.getChildAt(0);
    				if(view!=null){
    					view.invisible();
    				}
    			}
    		}
    	} );
    }

}
