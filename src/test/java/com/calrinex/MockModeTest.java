/*
 * Runs Calrinex initialized with two extra flags, under which the tests expect every call to
 * answer its callback before it returns, with no server. Each test builds an activity,
 * initializes, calls the API and checks the collected answers and caches right after the calls.
 */
package com.calrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.facebook.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MockModeTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The same initialize with two extra flags; in these tests the answers come back
        // synchronously.
        Calrinex.initialize(activity, "key", "token", true, false);
    }

    @After
    public void tearDown() {
        // Without onDestroy, the next test's initialize would throw, as secondInitializeThrows
        // shows.
        Calrinex.onDestroy();
        Session.setActiveSession(null);
    }

    @Test
    public void registerAndLoginAnswerThroughTheMock() {
        final List<String> ids = new ArrayList<String>();
        // onError fails the test at once, so every call here must succeed.
        OnLoginCallback callback = new OnLoginCallback() {
            @Override
            public void onSuccess(String calrinexId) {
                ids.add(calrinexId);
            }

            @Override
            public void onError(CalrinexError error, String message) {
                fail(error + " " + message);
            }
        };
        // Register and login both answer before returning, so two ids are collected, and the
        // login's id is the one Calrinex keeps.
        Calrinex.asyncRegister(callback);
        assertTrue(Calrinex.hasRegistered());
        Calrinex.asyncLogin(callback);
        assertEquals(2, ids.size());
        assertEquals(Calrinex.getCalrinexId(), ids.get(1));
        assertTrue(Calrinex.isLoggedinMember());
    }

    @Test
    public void scoresRankingsAndFriendsAnswerThroughTheMock() {
        final List<Object> answers = new ArrayList<Object>();
        // Each callback adds one entry, in call order: the id, the score answer, two rankings and
        // the friends list, five in all.
        Calrinex.asyncAutoLogin(new OnLoginCallback() {
            @Override public void onSuccess(String calrinexId) { answers.add(calrinexId); }
            @Override public void onError(CalrinexError error, String message) { fail(); }
        });
        Calrinex.asyncSendScoreWithStage(100, "stage1", "hi", new OnSendScoreCallback() {
            @Override public void onSuccess(List<RankingItem> items, Date next) { answers.add(items); }
            @Override public void onError(CalrinexError error, String message) { fail(); }
        });
        OnFetchRankingCallback ranking = new OnFetchRankingCallback() {
            @Override public void onSuccess(List<RankingItem> items, Date next) { answers.add(items); }
            @Override public void onError(CalrinexError error, String message) { fail(); }
        };
        Calrinex.asyncFetchRankingCurrent(ranking);
        Calrinex.asyncFetchRankingStage("stage1", ranking);
        Calrinex.asyncFetchFriends(new OnFetchFriendsCallback() {
            @Override public void onSuccess(List<Friend> friends) { answers.add(friends); }
            @Override public void onError(CalrinexError error, String message) { fail(); }
        });
        assertEquals(5, answers.size());
        // Index 2 is the current ranking: one item marked as the player, and the very list object
        // that getRankingCached returns.
        List<?> current = (List<?>) answers.get(2);
        assertEquals(1, current.size());
        assertTrue(((RankingItem) current.get(0)).isSelf());
        assertSame(current, Calrinex.getRankingCached());
        assertTrue(Calrinex.getFriendsCached().isEmpty());
    }

    /**
     * setUp has already initialized, so a second initialize throws IllegalStateException.
     */
    @Test(expected = IllegalStateException.class)
    public void secondInitializeThrows() {
        Calrinex.initialize(activity, "key", "token", true, false);
    }
}
