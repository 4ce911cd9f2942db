/*
 * Shows a placeholder naming the media id, weighted to fill the screen above a Close button.
 */
package jp.co.dorlero.android.fluct.jar;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import standin.PlaceholderAds;

/**
 * Stand-in for Fluct's interstitial screen (see FluctInterstitial): the media's ad as a plain
 * placeholder with a Close button.
 */
public class FluctInterstitialActivity extends Activity {
    static final String EXTRA_MEDIA_ID = "mediaId";
    private static final int COLOR = 0xFFBF360C;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.addView(PlaceholderAds.placeholder(this, "Ad " + getIntent().getStringExtra(EXTRA_MEDIA_ID), COLOR),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(v -> finish());
        screen.addView(close);
        setContentView(screen);
    }
}
