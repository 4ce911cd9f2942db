/*
 * Backs a list screen of DirectTap ads: add and open pick an icon size from the display density,
 * open launches DirectTapListActivity, and attach, given that screen's ListView, starts DirectTap
 * and wires a new plug-in instance as its item click listener with a fresh AdsAdapter. The
 * instance also implements DirectTapAdGroupListener: onReceiveAds hands the ad group to the
 * adapter, which redraws the list, and onFailedToReceiveAds clears it. The list and adapter are
 * static, shared by every instance and replaced by each attach, so callbacks and clicks all act on
 * the most recently attached list.
 */
package RalbeVia.ads.chariso3AdsProvider;

import android.app.Activity;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.directtap.DirectTap;
import com.directtap.DirectTapAd;
import com.directtap.DirectTapAdGroup;
import com.directtap.DirectTapAdGroupListener;
import com.obvirio.chariso3rdrace.DirectTapListActivity;

/******************************************************************************
 * DirectTapListPlugin
 * Description
 *     Opens the DirectTap ad list screen
 *
 ******************************************************************************/
public class DirectTapListPlugin implements DirectTapAdGroupListener,
    AdapterView.OnItemClickListener{

    private final static boolean DIRECTTAP_TEST_MODE = false;
    private final static String DIRECTTAP_APPLICATION_CODE = "YOUR_APPLICATION_CODE";
    private final static String STR_DIRECTTAP = "directtaplist";
    /**
     * Set by attach; null until then.
     */
    private static ListView adsList = null;
    /**
     * Set by attach; the listener callbacks and clicks reach the ads through this adapter.
     */
    private static AdsAdapter adsAdapter = null;
    /**
     * Set to 60 or 70 by add and by open from the display density.
     */
    private static int DIRECTTAP_ICON_SIZE = 60;

    public DirectTapListPlugin(){
         
    } 
    
    public static void add(final Activity activity, final String sceneName)
    {	
        Log.d("DirectTapListPlugin add sceneName = ", sceneName);
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
                DisplayMetrics dm = new DisplayMetrics();
        		// getMetrics fills dm with the current display's values, densityDpi among them.
        		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                int displaydpi = dm.densityDpi;
                // Up to DENSITY_MEDIUM (160) and up to DENSITY_HIGH (240) give 60; above 240,
                // through XHIGH (320), XXHIGH (480) and beyond, give 70. For example densityDpi
                // 320 lands in the HIGH-to-XHIGH branch and gives 70. The branches cover every
                // int, so the final else is never reached.
                if(displaydpi <= DisplayMetrics.DENSITY_MEDIUM){
                    DIRECTTAP_ICON_SIZE = 60;
                } else if(DisplayMetrics.DENSITY_MEDIUM < displaydpi
                        && displaydpi <= DisplayMetrics.DENSITY_HIGH){
                    DIRECTTAP_ICON_SIZE = 60;
                } else if(DisplayMetrics.DENSITY_HIGH < displaydpi
                        && displaydpi <= DisplayMetrics.DENSITY_XHIGH){
                    DIRECTTAP_ICON_SIZE = 70;
                } else if(DisplayMetrics.DENSITY_XHIGH < displaydpi
                        && displaydpi <= DisplayMetrics.DENSITY_XXHIGH){
                    DIRECTTAP_ICON_SIZE = 70;
                } else if(DisplayMetrics.DENSITY_XXHIGH < displaydpi){
                    DIRECTTAP_ICON_SIZE = 70;
                } else {
                    DIRECTTAP_ICON_SIZE = 60;
                }
			}
		});
    }
    
    public static void open(final Activity activity,final String sceneName)
    {
        Log.d("DirectTapListPlugin open sceneName = ", sceneName);
        
            //-----------------------
            // UIスレッドで実行する
            //-----------------------
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	// Only the scene name "directtaplist" recomputes the icon size; any other name
                	// goes straight to launching the list screen. A null sceneName throws here,
                	// since equals is called on it.
                	if(sceneName.equals(STR_DIRECTTAP)){
                        DisplayMetrics dm = new DisplayMetrics();
                		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                        int displaydpi = dm.densityDpi;
                        // Same density-to-size mapping as in add, e.g. 240 dpi gives 60 and 480
                        // gives 70.
                        if(displaydpi <= DisplayMetrics.DENSITY_MEDIUM){
                            DIRECTTAP_ICON_SIZE = 60;
                        } else if(DisplayMetrics.DENSITY_MEDIUM < displaydpi
                                && displaydpi <= DisplayMetrics.DENSITY_HIGH){
                            DIRECTTAP_ICON_SIZE = 60;
                        } else if(DisplayMetrics.DENSITY_HIGH < displaydpi
                                && displaydpi <= DisplayMetrics.DENSITY_XHIGH){
                            DIRECTTAP_ICON_SIZE = 70;
                        } else if(DisplayMetrics.DENSITY_XHIGH < displaydpi
                                && displaydpi <= DisplayMetrics.DENSITY_XXHIGH){
                            DIRECTTAP_ICON_SIZE = 70;
                        } else if(DisplayMetrics.DENSITY_XXHIGH < displaydpi){
                            DIRECTTAP_ICON_SIZE = 70;
                        } else {
                            DIRECTTAP_ICON_SIZE = 60;
                        }
                	}
                	
                	// The intent names its target class explicitly; startActivity is called on the
                	// activity, so the new screen opens in the activity's own task.
                	Intent intent = new Intent(activity.getApplicationContext(), DirectTapListActivity.class);
                	intent.setAction(Intent.ACTION_VIEW);
                	activity.startActivity(intent);
                }
            });
    }

    public static void close(final Activity activity,final String sceneName)
    {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			    if(sceneName.equals(STR_DIRECTTAP)){
			    }
            }
        });	
    }

    /**
     * Lists the ads in the list screen's ListView: DirectTap is started with this plug-in's code,
     * and a new plug-in instance is the returned ads listener and the list's click listener, with
     * a new adapter.
     */
    public static DirectTapListPlugin attach(ListView list) {
        // The cast needs the ListView to have been built with an Activity as its context; any
        // other context throws ClassCastException.
        new DirectTap.Starter((Activity) list.getContext(), DIRECTTAP_APPLICATION_CODE)
                .setTestMode(DIRECTTAP_TEST_MODE)
                .start();
        DirectTapListPlugin plugin = new DirectTapListPlugin();
        // Replaces any list from an earlier attach, so only the newest list is updated from here
        // on.
        adsList = list;
        adsAdapter = new AdsAdapter();
        adsList.setAdapter(adsAdapter);
        // The returned plug-in is the click listener, so onItemClick reads from the adapter set
        // just above.
        adsList.setOnItemClickListener(plugin);
        return plugin;
    }

    // * * * * implements DirectTapAdGroupListener * * * *
    @Override
    public void onFailedToReceiveAds(int cause) {
        Log.e("DirectTapListPlugin", "onFailedToReceiveAds");

        // adsAdapter is static and set by attach; calling this before it is assigned throws
        // NullPointerException. Clearing the group makes the list empty.
        adsAdapter.setDirectTapAdGroup(null);

        // Only causes 0 and 2 get their own log line; any other cause logs just the generic
        // failure above.
        switch(cause) {
        case 0:
            Log.e("Sample", "No ads received");
            break;
        case 2:
            Log.e("Sample", "All received ads are installed");
            break;
        }
    }

    @Override
    public void onReceiveAds(DirectTapAdGroup directTapAdGroup) {
        Log.e("DirectTapListPlugin", "onReceiveAds");
        // setDirectTapAdGroup calls notifyDataSetChanged, so the ListView asks getCount and
        // getView again for the new ads.
        adsAdapter.setDirectTapAdGroup(directTapAdGroup);
    }

    @Override
    public void onItemClick(AdapterView<?> directTapAdList, View view, int position, long id) {
        Log.e("DirectTapListPlugin", "onItemClick");
        // Rows exist only while a group is set, since getCount is 0 otherwise, so position indexes
        // straight into the current group.
        DirectTapAd directTapAd = adsAdapter.getItem(position);
        directTapAd.tap();

        // Each click also asks DirectTap, through AdsIcon with ad number 50, passing this plug-in,
        // which implements DirectTapAdGroupListener.
        new DirectTap.AdsIcon(this).setAdNumber(50).get();
    }

    // * * * * subclass AdsAdapter * * * *
    static class AdsAdapter extends BaseAdapter{
        /**
         * A null group means an empty list, both before any ads arrive and after
         * onFailedToReceiveAds.
         */
        private DirectTapAdGroup directTapAdGroup = null;
        
        public void setDirectTapAdGroup(DirectTapAdGroup directTapAdGroup) {
            Log.e("DirectTapListPlugin", "setDirectTapAdGroup");
            this.directTapAdGroup = directTapAdGroup;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            Log.e("DirectTapListPlugin", "getCount  start");
            // A null group counts as zero rows; otherwise the row count is the group's size, e.g.
            // 12 ads give 12 rows.
            int count = 0;
            if (directTapAdGroup != null)
            {
                Log.e("MetapsPlugin", "getCount  " + directTapAdGroup.size());
                count = directTapAdGroup.size();
            }
            return count;
        }

        @Override
        public DirectTapAd getItem(int position) {
            Log.e("DirectTapListPlugin", "getItem");
            return (directTapAdGroup != null ? directTapAdGroup.get(position) : null);
        }

        @Override
        public long getItemId(int position) {
            Log.e("DirectTapListPlugin", "getItemId");
            // Every row reports id 0; onItemClick goes by position, so the id is not used to find
            // the ad.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.e("DirectTapListPlugin", "getView");
            DirectTapAd ad = getItem(position);
            Log.e("Sample", "getView");
            if (ad != null)
            {
                Log.e("Sample", "name        = " + ad.getName());
                Log.e("Sample", "description = " + ad.getDescription());
                Log.e("Sample", "category    = " + ad.getCategory());
                Log.e("Sample", "rating      = " + ad.getRating());
            }
            ViewHolder holder;
            // A recycled row already carries its ViewHolder as its tag, so only new rows build the
            // four TextViews, stacked vertically.
            if (convertView == null) {
                LinearLayout row = new LinearLayout(parent.getContext());
                row.setOrientation(LinearLayout.VERTICAL);
                holder = new ViewHolder();
                holder.name = new TextView(parent.getContext());
                holder.description = new TextView(parent.getContext());
                holder.category = new TextView(parent.getContext());
                holder.rating = new TextView(parent.getContext());
                row.addView(holder.name);
                row.addView(holder.description);
                row.addView(holder.category);
                row.addView(holder.rating);
                row.setTag(holder);
                convertView = row;
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // ad is null only when no group is set, and then getCount is 0, so shown rows are
            // filled here.
            if (ad != null) {
                holder.name.setText(ad.getName());
                holder.description.setText(ad.getDescription());
                holder.category.setText(ad.getCategory());
                // The rating goes through String.valueOf so setText receives text.
                holder.rating.setText(String.valueOf(ad.getRating()));
            }
            return convertView;
        }
        
        /**
         * Holds a row's four TextViews so recycled rows skip looking them up again.
         */
        class ViewHolder {
            public TextView name;
            public TextView description;
            public TextView category;
            public TextView rating;
        }
    }   
}
