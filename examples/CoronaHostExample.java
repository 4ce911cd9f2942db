/*
 * Acts as the Corona engine in a Robolectric test. It builds a CoronaActivity, loads the analytics
 * plug-in through LuaLoader and calls two of its functions with a Java listener. It then drives
 * each ad plug-in's static add, open and close calls and the GameServicePlugin sign-in,
 * leaderboard and achievement calls, printing what each leaves on screen or in started intents.
 * Work the plug-ins post to the main looper runs only when the test idles it, so each read follows
 * runTasks, callLua or idleFor. The activity is paused, stopped and destroyed at the end.
 */
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import RalbeVia.ads.chariso3AdsProvider.ADGInterstitialPlugin;
import RalbeVia.ads.chariso3AdsProvider.ADGPlugin;
import RalbeVia.ads.chariso3AdsProvider.DirectTapFullScreenPlugin;
import RalbeVia.ads.chariso3AdsProvider.DirectTapListPlugin;
import RalbeVia.ads.chariso3AdsProvider.FluctInterstitialViewPlugin;
import RalbeVia.ads.chariso3AdsProvider.FluctPlugin;
import RalbeVia.ads.chariso3AdsProvider.RwVideoPlugin;
import RalbeVia.ads.chariso3AdsProvider.UnityVideoAdsPlugin;

import com.ansca.corona.CoronaActivity;
import com.directtap.DirectTap;
import com.directtap.DirectTapAd;
import com.google.analytics.tracking.android.EasyTracker;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.obvirio.chariso3rdrace.GameServicePlugin;
import com.obvirio.chariso3rdrace.analytics.LuaLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

/**
 * The engine's part, and no more: starts the scenes' activity, requires the plug-ins and calls
 * them as the game's scenes do. Run with: mvn -q test -Dtest=CoronaHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class CoronaHostExample {

    @Test
    public void run() {
        ActivityController<CoronaActivity> host = Robolectric.buildActivity(CoronaActivity.class).setup();
        CoronaActivity activity = host.get();
        // This is the engine runtime's one Lua stack, and every Lua step below works on it.
        LuaState lua = activity.getRuntime().getLuaState();

        // local analytics = require "plugin.analytics"
        lua.pushJavaFunction(new LuaLoader());
        lua.pushString("plugin.analytics");
        // This calls the loader with the module name as its single argument and keeps one result,
        // the module table, on top of the stack. callLua reads it at index -1, and the pop below
        // removes it.
        lua.call(1, 1);

        JavaFunction listener = new JavaFunction() {
            @Override
            public int invoke(LuaState L) {
                System.out.println("Lua listener called with: " + L.toString(1) + ", " + L.toString(2));
                return 0;
            }
        };
        // analytics.screeneasytracker(listener, "title"); analytics.eventeasytracker(listener, "start")
        callLua(lua, "screeneasytracker", listener, "title");
        callLua(lua, "eventeasytracker", listener, "start");
        lua.pop(1);

        System.out.println("analytics hits: " + EasyTracker.getInstance(activity).getHits());

        // The ad plug-ins, as the scenes call them.
        DirectTap.setInventory(Arrays.asList(new DirectTapAd("Racer", "A race game", "Games", 4.5f, "com.example.racer")));
        ADGPlugin.add(activity, "dialog_rectangle_adgene");
        ADGPlugin.open(activity, "dialog_rectangle_adgene");
        ADGPlugin.open(activity, "playing_banner_adgene");
        ADGPlugin.open(activity, "result_banner_fluct");
        // Runs the tasks the open calls posted, so the banners are attached before content walks
        // the view tree.
        runTasks();
        System.out.println("ADG and Google banners on screen: " + content(activity));
        ADGPlugin.close(activity, "playing_banner_adgene");
        System.out.println("after close: " + content(activity));

        ADGInterstitialPlugin.add(activity, "result");
        // Queued add work runs here, before open is called. The DirectTap full-screen and video
        // steps use the same add, idle, open order.
        runTasks();
        ADGInterstitialPlugin.open(activity, "result_interstitial_adgene", false);
        // getLatestDialog returns the most recently created dialog, so this reads whatever dialog
        // open made last.
        System.out.println("ADG interstitial showing: " + ShadowDialog.getLatestDialog().isShowing());
        ADGInterstitialPlugin.close(activity, "result_interstitial_adgene");

        DirectTapFullScreenPlugin.add(activity, "title");
        runTasks();
        DirectTapFullScreenPlugin.open(activity, "title");
        System.out.println("DirectTap full screen showing: " + ShadowDialog.getLatestDialog().isShowing());
        DirectTapFullScreenPlugin.close(activity, "title");
        DirectTapListPlugin.add(activity, "directtaplist");
        DirectTapListPlugin.open(activity, "directtaplist");
        // getNextStartedActivity removes the intent it returns, so each started screen is read
        // once.
        System.out.println("DirectTap list screen started: " + shadowOf(activity).getNextStartedActivity().getComponent());

        FluctPlugin.add(activity, "title_banner_fluct");
        FluctPlugin.open(activity, "title_banner_fluct");
        System.out.println("Fluct banner visible: " + (((ViewGroup) activity.findViewById(1181508468)).getChildAt(0).getVisibility() == View.VISIBLE));
        FluctPlugin.close(activity);
        FluctInterstitialViewPlugin.open(activity, "title_interstitial");
        // This start is read from the application's shadow, not the activity's.
        System.out.println("Fluct interstitial started: " + shadowOf(activity.getApplication()).getNextStartedActivity().getExtras());

        RwVideoPlugin.add(activity, "reward");
        UnityVideoAdsPlugin.add(activity, "unityads");
        runTasks();
        System.out.println("reward video prepared: " + RwVideoPlugin.getMoviePrepared());
        RwVideoPlugin.open(activity, "reward");
        // idle alone runs only tasks due now. Advancing the clock 16 seconds also runs delayed
        // tasks due in that span, before the dialog is dismissed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        ShadowDialog.getLatestDialog().dismiss();
        UnityVideoAdsPlugin.open(activity, "unityads");
        ShadowDialog.getLatestDialog().dismiss();
        runTasks();
        System.out.println("reward video state: " + RwVideoPlugin.getIsViewingVideo()
                + ", Unity video state: " + UnityVideoAdsPlugin.getIsViewingUnityAds());

        // Play Games: the device has Play services and a Google account.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        shadowOf(activity.getPackageManager()).installPackage(gms);
        shadowOf(AccountManager.get(activity)).addAccount(new Account("player@example.com", "com.google"));
        // init comes before onStart, and runTasks lets the queued sign-in work run before
        // gpgsIsSignedIn is read.
        GameServicePlugin.init(activity, "title");
        GameServicePlugin.onStart(activity, "title");
        runTasks();
        System.out.println("Play Games signed in: " + GameServicePlugin.gpgsIsSignedIn(activity));
        GameServicePlugin.requestSendHiscore("leaderboard1", 1200);
        GameServicePlugin.requestUnlockAchievement("achievement1");
        GameServicePlugin.onShowLeaderboards(activity, "result");
        // Reads and removes the next intent started for a result, which leaves the following one
        // for the achievements check.
        System.out.println("leaderboards screen: " + shadowOf(activity).getNextStartedActivityForResult().intent.getExtras());
        GameServicePlugin.onShowAchievements(activity, "result");
        System.out.println("achievements screen: " + shadowOf(activity).getNextStartedActivityForResult().intent.getExtras());

        host.pause().stop().destroy();
    }

    /**
     * Runs every main-looper task due at the current clock time. Delayed tasks stay queued, which
     * is why the video step uses idleFor.
     */
    private static void runTasks() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Assumes each child of the content frame is a ViewGroup holding the ad as child 0; any other
     * child makes the cast or the call throw. Two children give text such as "A (visible) B
     * (hidden) ", using each ad's simple class name.
     */
    private static String content(CoronaActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        StringBuilder views = new StringBuilder();
        for (int i = 0; i < content.getChildCount(); i++) {
            View ad = ((ViewGroup) content.getChildAt(i)).getChildAt(0);
            views.append(ad.getClass().getSimpleName()).append(ad.getVisibility() == View.VISIBLE ? " (visible) " : " (hidden) ");
        }
        return views.toString();
    }

    /**
     * Expects the module table on top of the stack. getField pushes module[function] above it,
     * then the listener and the argument are pushed. call(2, 0) pops all three and keeps no
     * result, so the table is back on top for the next call.
     */
    private static void callLua(LuaState lua, String function, JavaFunction listener, String argument) {
        lua.getField(-1, function);
        lua.pushJavaFunction(listener);
        lua.pushString(argument);
        lua.call(2, 0);
        // the runtime runs the tasks that the call queued
        shadowOf(Looper.getMainLooper()).idle();
    }
}
