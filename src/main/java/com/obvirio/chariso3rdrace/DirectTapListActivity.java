package com.obvirio.chariso3rdrace;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.directtap.DirectTap;

import RalbeVia.ads.chariso3AdsProvider.DirectTapListPlugin;

/**
 * The DirectTap ad list screen that DirectTapListPlugin.open starts: it requests the icon ads and
 * lists them through the plug-in's listener and adapter.
 */
public class DirectTapListActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        setContentView(list);
        // attach gives the request the plug-in's listener, which fills this list, so the list must
        // be created first. The request asks for 50 ads.
        new DirectTap.AdsIcon(DirectTapListPlugin.attach(list)).setAdNumber(50).get();
    }
}
