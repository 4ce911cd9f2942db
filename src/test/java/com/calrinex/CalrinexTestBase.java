/*
 * Shared setup for the Calrinex tests: before each test it starts the game and Twitter servers
 * once per run, resets their data, builds a new activity and initializes Calrinex against them;
 * after each test it shuts Calrinex down and clears the Facebook session. Outcome records what a
 * callback was told, and the adapter methods turn each Calrinex callback type into an Outcome.
 * await runs the main looper until the Outcome is filled, and helpers such as autoLogin,
 * registerWithFacebook, registerWithTwitter, switchTo and newDevice chain these steps to sign in,
 * register or simulate a second phone.
 */
package com.calrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.os.Looper;

import com.facebook.Session;
import com.facebook.model.GraphUser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import standin.GameServer;
import standin.TwitterServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs Calrinex against the game-server stand-in, which lives as long as the sandbox (Config reads
 * its address once) and forgets everything between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CalrinexTestBase {
    static final String GAME_KEY = "game-key";
    static final String GAME_TOKEN = "game-token";
    static final String TWITTER_CONSUMER_KEY = "PLACEHOLDER_TWITTER_API_KEY";
    /**
     * Static, so both servers outlive a single test; each test sees them through the instance
     * fields after a reset.
     */
    private static GameServer server;
    private static TwitterServer twitter;

    protected GameServer gameServer;
    protected TwitterServer twitterServer;
    protected Activity activity;

    @Before
    public void startCalrinex() throws IOException {
        // The base host property is set only when the server is first created; later tests reuse
        // the same address.
        if (server == null) {
            server = new GameServer(GAME_KEY, GAME_TOKEN);
            server.start();
            System.setProperty("calrinex.baseHost", server.baseUrl());
        }
        if (twitter == null) {
            twitter = new TwitterServer(TWITTER_CONSUMER_KEY);
            twitter.start();
            twitter.configureTwitter4j();
        }
        // Resetting both servers before initialize keeps each test from seeing another test's
        // accounts, tokens or sign-ins.
        gameServer = server;
        gameServer.reset();
        twitterServer = twitter;
        twitterServer.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Calrinex.initialize(activity, GAME_KEY, GAME_TOKEN);
    }

    @After
    public void stopCalrinex() {
        Calrinex.onDestroy();
        Session.setActiveSession(null);
        Session.signInAs(null, null);
    }

    /** What a callback was told: its values on success, or the error. */
    static class Outcome {
        /**
         * Callbacks may come on a background thread while the test thread polls done; because done
         * is volatile and written last, a reader that sees it true also sees values or error.
         */
        volatile boolean done;
        Object[] values;
        CalrinexError error;
        String message;
        /**
         * Keeps the thread the callback ran on, for tests that check where an answer was
         * delivered.
         */
        Thread thread;

        void success(Object... values) {
            this.values = values;
            thread = Thread.currentThread();
            done = true;
        }

        void failure(CalrinexError error, String message) {
            this.error = error;
            this.message = message;
            thread = Thread.currentThread();
            done = true;
        }

        @SuppressWarnings("unchecked")
        <T> T value(int i) {
            return (T) values[i];
        }

        /**
         * On failure, the assertion message names the error and the server's message.
         */
        Outcome ok() {
            assertNull(error + " " + message, error);
            return this;
        }

        Outcome failed(CalrinexError expected) {
            assertEquals(expected, error);
            return this;
        }
    }

    /** Runs the main looper until the callback has been told something. */
    static Outcome await(Outcome outcome) {
        long end = System.currentTimeMillis() + 20000;
        while (!outcome.done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("no callback", outcome.done);
        return outcome;
    }

    /**
     * Each adapter forwards onSuccess arguments in order to success and onError to failure, so
     * value(0) is the first argument of the callback.
     */
    static OnLoginCallback login(final Outcome o) {
        return new OnLoginCallback() {
            @Override public void onSuccess(String calrinexId) { o.success(calrinexId); }
            @Override public void onError(CalrinexError error, String message) { o.failure(error, message); }
        };
    }

    static SimpleCalrinexCallback simple(final Outcome o) {
        return new SimpleCalrinexCallback() {
            @Override public void onSuccess() { o.success(); }
            @Override public void onError(CalrinexError error, String message) { o.failure(error, message); }
        };
    }

    static OnFetchRankingCallback ranking(final Outcome o) {
        return new OnFetchRankingCallback() {
            @Override public void onSuccess(List<RankingItem> items, Date nextUpdate) { o.success(items, nextUpdate); }
            @Override public void onError(CalrinexError error, String message) { o.failure(error, message); }
        };
    }

    static OnSendScoreCallback score(final Outcome o) {
        return new OnSendScoreCallback() {
            @Override public void onSuccess(List<RankingItem> items, Date nextUpdateRank) { o.success(items, nextUpdateRank); }
            @Override public void onError(CalrinexError error, String message) { o.failure(error, message); }
        };
    }

    static OnFetchFriendsCallback friends(final Outcome o) {
        return new OnFetchFriendsCallback() {
            @Override public void onSuccess(List<Friend> friends) { o.success(friends); }
            @Override public void onError(CalrinexError error, String message) { o.failure(error, message); }
        };
    }

    static OnUpdateGrapheCallback graph(final Outcome o) {
        return new OnUpdateGrapheCallback() {
            @Override public void onSuccess(List<Friend> friends) { o.success(friends); }
            @Override public void onError(CalrinexError error, String message) { o.failure(error, message); }
        };
    }

    static OnFetchImageCallback image(final Outcome o) {
        return new OnFetchImageCallback() {
            @Override public void onSuccess(String id, Bitmap image) { o.success(id, image); }
            @Override public void onError(CalrinexError error, String message) { o.failure(error, message); }
        };
    }

    static OnFetchAllIconsCallback icons(final Outcome o) {
        return new OnFetchAllIconsCallback() {
            @Override public void onSuccess(Map<String, Bitmap> icons) { o.success(icons); }
            @Override public void onError(CalrinexError error, String message) { o.failure(error, message); }
        };
    }

    /** Registers (or logs in) this device's account and waits for it. */
    String autoLogin() {
        Outcome o = new Outcome();
        Calrinex.asyncAutoLogin(login(o));
        // ok asserts there was no error before value(0) reads the Calrinex id.
        return await(o).ok().value(0);
    }

    /** Signs in to Facebook as me, registers with it and waits for the account. */
    String registerWithFacebook(GraphUser me, GraphUser... friends) {
        // The Facebook sign-in must be in place before registering; onActivityResult with the
        // default authorize code then finishes the login that the register call started.
        Session.signInAs(me, Arrays.asList(friends));
        Outcome o = new Outcome();
        Calrinex.asyncRegisterWithFacebook(login(o));
        Calrinex.onActivityResult(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_OK, null);
        return await(o).ok().value(0);
    }

    /** Plays the browser: opens the page the app started, follows Twitter back to the app. */
    void signInWithTwitter() throws IOException {
        long end = System.currentTimeMillis() + 20000;
        Intent browser = null;
        // Idles until the app has started an ACTION_VIEW intent, which is the sign-in page it
        // opened in a browser.
        while ((browser == null || !Intent.ACTION_VIEW.equals(browser.getAction())) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            browser = shadowOf(activity).getNextStartedActivity();
        }
        HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        // Redirects are not followed so that the Location header, the callback back to the app,
        // can be read and handed to onNewIntent.
        page.setInstanceFollowRedirects(false);
        String callback = page.getHeaderField("Location");
        page.disconnect();
        Calrinex.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callback)));
    }

    /** Signs in to Twitter as that user, registers with it and waits for the account. */
    String registerWithTwitter(long twitterId) throws IOException {
        // The Twitter server must know which user is signing in before the register call opens the
        // page.
        twitterServer.signInAs(twitterId);
        Outcome o = new Outcome();
        Calrinex.asyncRegisterWithTwitter(login(o));
        signInWithTwitter();
        return await(o).ok().value(0);
    }

    static GraphUser fbUser(final String id, final String name) {
        return new GraphUser() {
            @Override public String getId() { return id; }
            @Override public String getName() { return name; }
        };
    }

    /** This phone's player, to come back to after newDevice. */
    static String[] device() {
        // Captures the device id and password so that switchTo can log in as this player on
        // another device.
        return new String[] {Calrinex.getDeviceId(), Calrinex.getDevicePassword()};
    }

    /** Another phone on which the player of an earlier device logs in. */
    void switchTo(String[] device) {
        // Starts a clean device, then stores the old credentials before logging in, so login finds
        // an existing account.
        newDevice();
        Calrinex.getLocalDB().setDeviceId(device[0]);
        Calrinex.getLocalDB().setDevicePassword(device[1]);
        Outcome o = new Outcome();
        Calrinex.asyncLogin(login(o));
        await(o).ok();
    }

    /** Another phone: the app starts again with no local data. */
    void newDevice() {
        // The Facebook token is cleared before Calrinex stops, then the "local" preferences and
        // the synced database are deleted so the next initialize starts with no stored account.
        new Session(activity).closeAndClearTokenInformation();
        stopCalrinex();
        activity.getSharedPreferences("local", 0).edit().clear().commit();
        activity.deleteDatabase("syncedUci.db");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Calrinex.initialize(activity, GAME_KEY, GAME_TOKEN);
    }
}
