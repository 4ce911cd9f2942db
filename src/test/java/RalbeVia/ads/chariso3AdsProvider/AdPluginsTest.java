/*
 * Drives each ad plug-in the way the game's scenes call it: add prepares a scene's ad, open shows
 * it and close hides or removes it, all through static methods that take the hosting activity.
 * Every test builds a fresh CoronaActivity, calls the plug-in and idles the main looper so the ad
 * loads before it asserts on views, dialogs or started intents. Ads appear as children of the
 * activity's content view, found by fixed view ids, or as dialogs read through ShadowDialog.
 * goOffline removes the active network so the tests can check the paths where loading fails.
 */
package RalbeVia.ads.chariso3AdsProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ansca.corona.CoronaActivity;
import com.directtap.DirectTap;
import com.directtap.DirectTapAd;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.obvirio.chariso3rdrace.DirectTapListActivity;
import com.socdm.d.adgeneration.ADG;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

/** Each plug-in keeps static state, so each is driven by one test, as the scenes call it. */
@RunWith(RobolectricTestRunner.class)
public class AdPluginsTest {
    /**
     * Rebuilt before each test, so views a plug-in added in an earlier test never show up in this
     * one.
     */
    private CoronaActivity host;

    @Before
    public void startHost() {
        host = Robolectric.buildActivity(CoronaActivity.class).setup().get();
    }

    /**
     * Runs the posted main-thread work, such as finished ad loads, that the plug-ins wait for
     * before they fill their views.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * With no active network info, the plug-ins that check connectivity see the device as offline.
     */
    private void goOffline() {
        shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * Counts the layers the plug-ins have stacked on the content view; a scene that adds nothing
     * leaves the count unchanged.
     */
    private int contentLayers() {
        return ((ViewGroup) host.findViewById(android.R.id.content)).getChildCount();
    }

    @Test
    public void adgBannersAndRectangles() {
        // Neither the title banner nor an unknown scene name puts a layer on the content view, so
        // the count stays at zero.
        ADGPlugin.add(host, "title_banner_adgene");
        ADGPlugin.open(host, "unknown_scene");
        assertEquals(0, contentLayers());

        ADGPlugin.add(host, "dialog_rectangle_adgene");
        ADGPlugin.add(host, "dialog_bigbanner_adgene");
        // The rectangle's container is looked up by the fixed id the plug-in gives it; the ADG
        // sits at child 0.
        LinearLayout dialog = host.findViewById(1097294962);
        ADG rectangle = (ADG) dialog.getChildAt(0);
        // Each ADG has a child only once the looper has run, which shows the ad loads after add
        // returns.
        idle();
        assertEquals(1, rectangle.getChildCount());
        assertEquals(1, ((ADG) ((LinearLayout) host.findViewById(1097294946)).getChildAt(0)).getChildCount());
        // add leaves the rectangle hidden until open is called; after open the test expects a top
        // padding of 130.
        assertEquals(View.INVISIBLE, rectangle.getVisibility());
        ADGPlugin.open(host, "dialog_rectangle_adgene");
        assertEquals(View.VISIBLE, rectangle.getVisibility());
        assertEquals(130, dialog.getPaddingTop());

        // The playing scene holds an ADG, while the fluct result scene holds a Google
        // PublisherAdView in its container.
        ADGPlugin.open(host, "playing_banner_adgene");
        ADGPlugin.open(host, "result_banner_fluct");
        idle();
        ADG playing = (ADG) ((LinearLayout) host.findViewById(1097298018)).getChildAt(0);
        assertEquals(1, playing.getChildCount());
        PublisherAdView google = (PublisherAdView) ((LinearLayout) host.findViewById(1097298530)).getChildAt(0);
        assertEquals(1, google.getChildCount());

        // Closing the playing banner hides the rectangle and removes both banner containers, yet
        // it leaves the dialog container in place.
        ADGPlugin.close(host, "playing_banner_adgene");
        assertEquals(View.INVISIBLE, rectangle.getVisibility());
        assertNull(host.findViewById(1097298018));
        assertNull(host.findViewById(1097298530));
        assertNotNull(host.findViewById(1097294962));

        // Offline, the result banner container is created again under the same id, but its ADG
        // stays empty after idling because the load fails.
        goOffline();
        ADGPlugin.open(host, "result_banner_adgene");
        idle();
        ADG failed = (ADG) ((LinearLayout) host.findViewById(1097298530)).getChildAt(0);
        assertEquals(0, failed.getChildCount());
    }

    @Test
    public void interstitialsOfGoogleAndAdg() {
        // Opening either interstitial before the looper has run shows no dialog, so an
        // interstitial appears only after its load has finished.
        ADGInterstitialPlugin.add(host, "result");
        ADGInterstitialPlugin.open(host, "result_interstitial_fluct", false);
        ADGInterstitialPlugin.open(host, "result_interstitial_adgene", false);
        assertNull(ShadowDialog.getLatestDialog());

        idle();
        // After loading, the fluct scene shows a Google dialog; it is dismissed and closed before
        // the ADG one is tried.
        ADGInterstitialPlugin.open(host, "result_interstitial_fluct", false);
        Dialog google = ShadowDialog.getLatestDialog();
        assertTrue(google.isShowing());
        google.dismiss();
        idle();
        ADGInterstitialPlugin.close(host, "result_interstitial_fluct");

        // The ADG interstitial shows its own dialog, and close dismisses it.
        ADGInterstitialPlugin.open(host, "result_interstitial_adgene", false);
        Dialog adg = ShadowDialog.getLatestDialog();
        assertTrue(adg != google && adg.isShowing());
        ADGInterstitialPlugin.close(host, "result_interstitial_adgene");
        assertFalse(adg.isShowing());
        idle();
        // With the third argument true, a new dialog becomes the latest, different from the one
        // just closed.
        ADGInterstitialPlugin.open(host, "result_interstitial_adgene", true);
        assertTrue(ShadowDialog.getLatestDialog() != adg);

        // After add is called with a second activity, the dialog is built on that activity; its
        // context wraps next as the base context.
        CoronaActivity next = Robolectric.buildActivity(CoronaActivity.class).setup().get();
        ADGInterstitialPlugin.add(next, "result");
        idle();
        ADGInterstitialPlugin.open(next, "result_interstitial_adgene", false);
        assertSame(next, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
    }

    @Test
    public void directTapFullScreenWaitsWithASpinnerThenShows() {
        // A single ad in the inventory is enough for the full-screen ad; open first shows a
        // ProgressDialog while it waits.
        DirectTap.setInventory(Collections.singletonList(new DirectTapAd("Racer", "A race", "Games", 4.5f, "com.example.racer")));
        DirectTapFullScreenPlugin.add(host, "title");
        DirectTapFullScreenPlugin.open(host, "title");
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner instanceof ProgressDialog && spinner.isShowing());

        // Once the looper runs, the spinner is gone and the ad dialog is showing; close dismisses
        // the ad dialog.
        idle();
        assertFalse(spinner.isShowing());
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        DirectTapFullScreenPlugin.close(host, "title");
        assertFalse(ad.isShowing());
    }

    @Test
    public void directTapListScreenListsTheAdsAndTapsThem() throws Exception {
        DirectTap.setInventory(Arrays.asList(new DirectTapAd("Racer", "A race", "Games", 4.5f, "com.example.racer"),
                new DirectTapAd("Puzzle", "Blocks", "Puzzle", 3.0f, "com.example.puzzle")));
        // DirectTap keeps the started activity in a static field, so it is cleared by reflection
        // before the list screen is opened.
        Field started = DirectTap.class.getDeclaredField("activity");
        started.setAccessible(true);
        started.set(null, null); // no earlier test's DirectTap session
        DirectTapListPlugin.add(host, "directtaplist");
        DirectTapListPlugin.open(host, "directtaplist");
        // open does not draw the list itself; it starts DirectTapListActivity, which the test then
        // builds from that same intent.
        Intent listScreen = shadowOf(host).getNextStartedActivity();
        assertEquals(DirectTapListActivity.class.getName(), listScreen.getComponent().getClassName());

        DirectTapListActivity screen = Robolectric.buildActivity(DirectTapListActivity.class, listScreen).setup().get();
        idle();
        // The list is the first child of the screen's content view; with two ads in the inventory
        // it has two rows.
        ListView list = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 shows the second ad: its name in the first TextView and its rating, 3.0f printed
        // as "3.0", in the fourth.
        ViewGroup row = (ViewGroup) list.getAdapter().getView(1, null, list);
        assertEquals("Puzzle", ((TextView) row.getChildAt(0)).getText().toString());
        assertEquals("3.0", ((TextView) row.getChildAt(3)).getText().toString());

        // The inventory is emptied before the click, yet clicking row 0 still opens the first ad's
        // store page, so the click uses the item the adapter already holds.
        DirectTap.setInventory(Collections.<DirectTapAd>emptyList());
        list.performItemClick(row, 0, 0);
        assertEquals("market://details?id=com.example.racer", shadowOf(screen).getNextStartedActivity().getDataString());
        // After the click and a looper run, the list reloads from the now empty inventory and
        // shows no rows.
        idle();
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void fluctBannersAndIconsAreAddedOnceAndShownAtTheirGravity() {
        // Seven scene names give five layers: the repeated title banner adds nothing the second
        // time, and neither does the unknown scene.
        for (String scene : new String[] {"title_banner_fluct", "playing_banner_fluct", "result_banner_fluct",
                "icon_rec1", "icon_rec2", "title_banner_fluct", "unknown_scene"}) {
            FluctPlugin.add(host, scene);
        }
        assertEquals(5, contentLayers());
        // The title banner's view sits inside its container and stays invisible after add.
        FluctPluginView title = (FluctPluginView) ((ViewGroup) host.findViewById(1181508468)).getChildAt(0);
        assertEquals(View.INVISIBLE, title.getVisibility());

        // Opening icon_rec2 makes its view visible with an animation and pins its container to the
        // top right; the title banner stays hidden.
        FluctPlugin.open(host, "icon_rec2");
        LinearLayout icon = host.findViewById(1181508469);
        FluctPluginView iconView = (FluctPluginView) icon.getChildAt(0);
        assertEquals(View.VISIBLE, iconView.getVisibility());
        assertEquals(Gravity.RIGHT | Gravity.TOP, icon.getGravity());
        assertNotNull(iconView.getAnimation());
        assertEquals(View.INVISIBLE, title.getVisibility());

        // close needs no scene name and hides the shown view; the icon's ad content arrives as a
        // child once the looper runs.
        FluctPlugin.close(host);
        assertEquals(View.INVISIBLE, iconView.getVisibility());
        idle();
        assertEquals(1, iconView.getChildCount());
    }

    @Test
    public void fluctInterstitialShowsTheMediaOfTheScene() {
        // Each scene is paired with the media id its started activity must carry; a null scene
        // gets the media id used when no scene matches.
        String[][] scenes = {{"title_interstitial", "0000002550"}, {"lot_interstitial", "0000004825"},
                {"nolife_interstitial", "0000002553"}, {"rec_interstitial", "0000004998"}, {null, "0000002552"}};
        for (String[] scene : scenes) {
            FluctInterstitialViewPlugin.open(host, scene[0]);
            // The interstitial activity is started through the application, so the next started
            // activity is read there and not from host.
            Intent shown = shadowOf(host.getApplication()).getNextStartedActivity();
            assertEquals(scene[1], shown.getStringExtra("mediaId"));
        }
        // Offline, open starts no activity.
        goOffline();
        FluctInterstitialViewPlugin.open(host, "title_interstitial");
        assertNull(shadowOf(host.getApplication()).getNextStartedActivity());
    }

    @Test
    public void rewardVideoPlaysWhenPrepared() throws InterruptedException {
        final int[] polled = {-1};
        // A lambda cannot assign to a local variable, so the background thread writes its result
        // into the one-element array.
        Thread game = new Thread(() -> {
            RwVideoPlugin.add(host, "reward");
            polled[0] = RwVideoPlugin.getMoviePrepared();
        });
        // add and the poll called from a thread other than main leave the prepared flag at 0.
        game.start();
        game.join();
        assertEquals(0, polled[0]);
        // Opening before the looper has run finds nothing prepared: the viewing state and the
        // prepared flag both read 0.
        RwVideoPlugin.add(host, "reward");
        RwVideoPlugin.open(host, "reward");
        assertEquals(0, RwVideoPlugin.getIsViewingVideo());
        assertEquals(0, RwVideoPlugin.getMoviePrepared());

        // After the load runs, the flag reads 1, and open sets the viewing state to 2.
        idle();
        assertEquals(1, RwVideoPlugin.getMoviePrepared());
        RwVideoPlugin.open(host, "reward");
        assertEquals(2, RwVideoPlugin.getIsViewingVideo());
        // Sixteen seconds of looper time bring the viewing state to 1; dismissing the video dialog
        // afterwards leaves the prepared flag at 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals(1, RwVideoPlugin.getIsViewingVideo());
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        assertEquals(1, RwVideoPlugin.getMoviePrepared());
    }

    @Test
    public void unityVideoShowsOnlyAfterAFetch() {
        // Opening before any fetch shows no dialog, yet the viewing state already reads 2.
        UnityVideoAdsPlugin.add(host, "unityads");
        UnityVideoAdsPlugin.open(host, "unityads");
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(2, UnityVideoAdsPlugin.getIsViewingUnityAds());

        // After the fetch runs, open shows the video; dismissing it and idling sets the state to
        // 1, and opening again sets it back to 2 with a new dialog.
        idle();
        UnityVideoAdsPlugin.open(host, "unityads");
        Dialog video = ShadowDialog.getLatestDialog();
        assertTrue(video.isShowing());
        video.dismiss();
        idle();
        assertEquals(1, UnityVideoAdsPlugin.getIsViewingUnityAds());
        UnityVideoAdsPlugin.open(host, "unityads");
        assertEquals(2, UnityVideoAdsPlugin.getIsViewingUnityAds());
        Dialog second = ShadowDialog.getLatestDialog();
        second.dismiss();

        // Offline, a fresh add with idling resets the state to 0, and open shows nothing new: the
        // latest dialog is still the second video.
        goOffline();
        UnityVideoAdsPlugin.add(host, "unityads");
        idle();
        assertEquals(0, UnityVideoAdsPlugin.getIsViewingUnityAds());
        UnityVideoAdsPlugin.open(host, "unityads");
        assertSame(second, ShadowDialog.getLatestDialog());
    }
}
