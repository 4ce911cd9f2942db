/*
 * Runs GameServicePlugin inside a Robolectric CoronaActivity, with the Play Services package and a
 * Google account installed or left out through shadows. signInWith installs the package,
 * optionally adds the account, calls init and then onStart, and idles the main looper; sign-in
 * results reach signIns through the static listener set before each test. The tests then check the
 * signed-in state, the request code and extras of the started leaderboard and achievement screens,
 * and the sign-in dialogs. The last test checks that nothing happens without Play Services.
 */
package com.obvirio.chariso3rdrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.ansca.corona.CoronaActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameServicePluginTest {
    private CoronaActivity host;
    /**
     * Listener results in call order, so a test can tell a success from a failure and spot
     * repeats.
     */
    private final List<String> signIns = new ArrayList<String>();

    @Before
    public void startHost() {
        // The helper is static and would otherwise carry over from an earlier test, so each test
        // starts without one.
        GameServicePlugin.mHelper = null;
        GameServicePlugin.mLisner = new GameHelper.GameHelperListener() {
            @Override public void onSignInFailed() { signIns.add("failed"); }
            @Override public void onSignInSucceeded() { signIns.add("succeeded"); }
        };
        // setup() takes the activity through create, start and resume before the plugin sees it.
        host = Robolectric.buildActivity(CoronaActivity.class).setup().get();
    }

    private void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        // Registering the package with the shadow package manager makes Play Services appear
        // installed; withoutPlayServicesNothingHappens skips this step.
        shadowOf(host.getPackageManager()).installPackage(gms);
    }

    private void signInWith(boolean googleAccount) {
        installPlayServices();
        if (googleAccount) {
            shadowOf(AccountManager.get(host)).addAccount(new Account("player@example.com", "com.google"));
        }
        assertFalse(GameServicePlugin.gpgsIsSignedIn(host));
        GameServicePlugin.init(host, "title");
        GameServicePlugin.onStart(host, "title");
        // Runs what init and onStart posted to the main looper, so the sign-in result is in before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initAndStartSignInThePlayer() {
        signInWith(true);
        assertTrue(GameServicePlugin.gpgsIsSignedIn(host));
        assertEquals(Arrays.asList("succeeded"), signIns);
        // A second init does not drop the signed-in state.
        GameServicePlugin.init(host, "result");
        assertTrue(GameServicePlugin.gpgsIsSignedIn(host));
    }

    @Test
    public void scoresAndUnlocksShowOnThePlayGamesScreens() {
        signInWith(true);
        GameServicePlugin.requestSendHiscore("leaderboard1", 500);
        // The lower score is sent last, yet the leaderboards intent still carries 500, so the
        // higher score is kept.
        GameServicePlugin.requestSendHiscore("leaderboard1", 300);
        GameServicePlugin.requestUnlockAchievement("achievement1");

        GameServicePlugin.onShowLeaderboards(host, "title");
        ShadowActivity.IntentForResult leaderboards = shadowOf(host).getNextStartedActivityForResult();
        // Both screens are started for result with request code 5001.
        assertEquals(5001, leaderboards.requestCode);
        assertEquals(500, leaderboards.intent.getBundleExtra("scores").getLong("leaderboard1"));
        GameServicePlugin.onShowAchievements(host, "title");
        ShadowActivity.IntentForResult achievements = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(5001, achievements.requestCode);
        assertEquals(Arrays.asList("achievement1"), achievements.intent.getStringArrayListExtra("unlocked"));
    }

    @Test
    public void withoutSignInTheScreensAskToSignInAndNothingIsSent() {
        signInWith(false);
        assertEquals(Arrays.asList("failed"), signIns);
        // Requests made while signed out are not held back: after signing in below, neither
        // appears in the screens' extras.
        GameServicePlugin.requestSendHiscore("leaderboard-unsent", 500);
        GameServicePlugin.requestUnlockAchievement("achievement-unsent");
        GameServicePlugin.onShowLeaderboards(host, "title");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please sign in to view leaderboards.", shadowOf(dialog).getMessage().toString());
        GameServicePlugin.onShowAchievements(host, "title");
        assertEquals("Please sign in to view achievements.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Each screen only showed its sign-in dialog, and no activity was started.
        assertNull(shadowOf(host).getNextStartedActivityForResult());

        shadowOf(AccountManager.get(host)).addAccount(new Account("player@example.com", "com.google"));
        // Adding the account and calling onStart again signs in without a new init.
        GameServicePlugin.onStart(host, "title");
        shadowOf(Looper.getMainLooper()).idle();
        GameServicePlugin.onShowLeaderboards(host, "title");
        assertFalse(shadowOf(host).getNextStartedActivityForResult().intent.getBundleExtra("scores").containsKey("leaderboard-unsent"));
        GameServicePlugin.onShowAchievements(host, "title");
        assertFalse(shadowOf(host).getNextStartedActivityForResult().intent.getStringArrayListExtra("unlocked").contains("achievement-unsent"));
    }

    @Test
    public void withoutPlayServicesNothingHappens() {
        // Without the Play Services package, init leaves no helper, and showing leaderboards does
        // nothing visible.
        GameServicePlugin.init(host, "title");
        GameServicePlugin.onShowLeaderboards(host, "title");
        assertNull(GameServicePlugin.mHelper);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(host).getNextStartedActivityForResult());
        assertFalse(GameServicePlugin.gpgsIsSignedIn(host));
    }
}
