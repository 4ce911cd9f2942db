package jp.co.dorlero.android.fluct.jar;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import standin.PlaceholderAds;

/**
 * Stand-in for Fluct's ad view (no ad server can be had here): when the device is online, it loads
 * the media's ad as a plain placeholder, placed by its gravity.
 */
public class FluctView extends LinearLayout {
    private static final int COLOR = 0xFFBF360C;

    public FluctView(final Context context, final String mediaId) {
        super(context);
        PlaceholderAds.later(() -> {
            if (PlaceholderAds.online(context)) {
                addView(PlaceholderAds.placeholder(context, "Ad " + mediaId, COLOR),
                        new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        });
    }
}
