/*
 * Drives Calrinex's Facebook and Twitter account flows: registering, logging in again after a
 * device change, binding and unbinding, activating a session, friend graph diffs and icons, and
 * the Twitter id batching helper. Each flow starts with an async call whose callback fills an
 * Outcome. A Facebook flow then needs the authorize result relayed through
 * Calrinex.onActivityResult, and a Twitter flow needs signInWithTwitter(), before await(...) reads
 * the answer. Identities come from Session.signInAs and twitterServer, and the checks cover the
 * answers and the local DB flags left behind.
 */
package com.calrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;

import com.facebook.Session;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SnsTest extends CalrinexTestBase {

    @Test
    public void facebookRegistersAndLogsInOnAnotherPhone() {
        // The returned Calrinex player id is what the later login must answer.
        String alice = registerWithFacebook(fbUser("100", "Alice"));
        assertTrue(Calrinex.isFacebookSessionActive());
        assertTrue(Calrinex.hasBindedFacebook());
        newDevice();
        assertFalse(Calrinex.isFacebookSessionActive());
        Session.signInAs(fbUser("100", "Alice"), null);
        Outcome o = new Outcome();
        Calrinex.asyncLoginWithFacebook(login(o));
        // The test relays the authorize result with the Facebook request code the way an activity
        // would, and only then awaits the Outcome.
        Calrinex.onActivityResult(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_OK, null);
        assertEquals(alice, await(o).ok().value(0));
    }

    @Test
    public void aCancelledOrUnansweredFacebookSignInAnswersAnError() {
        Session.signInAs(fbUser("100", "Alice"), null);
        Outcome o = new Outcome();
        Calrinex.asyncRegisterWithFacebook(login(o));
        // A cancelled authorization ends the register call with AuthFailed.
        Calrinex.onActivityResult(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_CANCELED, null);
        await(o).failed(CalrinexError.AuthFailed);

        Outcome profile = new Outcome();
        // Here authorization succeeds, yet the answer must be ServerFailed rather than AuthFailed.
        Calrinex.asyncLoginWithFacebook(login(profile));
        Calrinex.onActivityResult(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_OK, null);
        Session.getActiveSession().closeAndClearTokenInformation(); // before Facebook answers the profile
        await(profile).failed(CalrinexError.ServerFailed);
    }

    @Test
    public void activatingTheFacebookSessionNamesTheUser() {
        Session.signInAs(fbUser("100", "Alice"), null);
        final Outcome o = new Outcome();
        Calrinex.activateFacebookSession(new OnFacebookLoginCallback() {
            // Both callback values are forwarded, so value(1) below is the name reported for the
            // signed-in user.
            @Override public void onSuccess(String uniqueId, String name) { o.success(uniqueId, name); }
            @Override public void onError(CalrinexError error, String message) { o.failure(error, message); }
        });
        Calrinex.onActivityResult(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_OK, null);
        assertEquals("Alice", await(o).ok().value(1));
        assertTrue(Calrinex.isFacebookSessionActive());
    }

    @Test
    public void facebookIsBoundAndUnbound() {
        String me = autoLogin();
        Outcome unbound = new Outcome();
        // With no Facebook account bound, unbinding fails with InvalidAPIParameter and the message
        // "not binded"; no await precedes this check.
        Calrinex.asyncUnbindFacebookAccount(simple(unbound));
        assertEquals("not binded", unbound.failed(CalrinexError.InvalidAPIParameter).message);

        Session.signInAs(fbUser("100", "Alice"), null);
        Outcome bind = new Outcome();
        Calrinex.asyncBindFacebookAccount(login(bind));
        Calrinex.onActivityResult(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_OK, null);
        assertEquals(me, await(bind).ok().value(0));
        assertTrue(Calrinex.hasBindedFacebook());

        Outcome unbind = new Outcome();
        Calrinex.asyncUnbindFacebookAccount(simple(unbind));
        await(unbind).ok();
        assertFalse(Calrinex.hasBindedFacebook());
    }

    @Test
    public void bindingAnotherPlayersFacebookAnswersAlreadyRegistered() {
        registerWithFacebook(fbUser("100", "Alice"));
        newDevice();
        // A different, auto-logged-in player now tries to bind the Facebook user registered above
        // and gets AlreadyRegistered.
        autoLogin();
        Session.signInAs(fbUser("100", "Alice"), null);
        Outcome bind = new Outcome();
        Calrinex.asyncBindFacebookAccount(login(bind));
        Calrinex.onActivityResult(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_OK, null);
        await(bind).failed(CalrinexError.AlreadyRegistered);
    }

    @Test
    public void unbindingFacebookWithoutItsIdClearsTheFacebookFlag() {
        registerWithFacebook(fbUser("100", "Alice"));
        // The Twitter flag is set and the cached Facebook id replaced, then the library is
        // destroyed and initialized again with the same activity and keys, so the unbind below
        // runs on this stored state.
        Calrinex.getLocalDB().setBindedTwitter(true);
        Calrinex.getLocalDB().setCachedFacebookId("");
        Calrinex.onDestroy();
        Calrinex.initialize(activity, GAME_KEY, GAME_TOKEN);
        Outcome o = new Outcome();
        Calrinex.asyncUnbindFacebookAccount(simple(o));
        // The unbind fails with AuthFailed, read without await, yet clears only the Facebook flag;
        // the Twitter flag set above survives.
        o.failed(CalrinexError.AuthFailed);
        assertFalse(Calrinex.getLocalDB().hasBindedFacebook());
        assertTrue(Calrinex.getLocalDB().hasBindedTwitter());
    }

    @Test
    public void twitterRegistersLogsInBindsAndUnbinds() throws Exception {
        twitterServer.addUser(7, "Tom");
        String tom = registerWithTwitter(7);
        assertTrue(Calrinex.isTwitterSessionActive());
        assertTrue(Calrinex.hasBindedTwitter());

        newDevice();
        twitterServer.signInAs(7L);
        Outcome again = new Outcome();
        Calrinex.asyncLoginWithTwitter(login(again));
        signInWithTwitter();
        assertEquals(tom, await(again).ok().value(0));

        newDevice();
        String other = autoLogin();
        // The new auto-logged-in player's bind reaches a Twitter user that is already registered
        // and fails with AlreadyRegistered; once user 8 is added and signed in, the bind answers
        // this player's id.
        Outcome bind = new Outcome();
        Calrinex.asyncBindTwitterAccount(login(bind));
        signInWithTwitter();
        await(bind).failed(CalrinexError.AlreadyRegistered);
        twitterServer.addUser(8, "Ann");
        twitterServer.signInAs(8L);
        Calrinex.getLocalDB().setTwitterAccessToken("");
        Outcome bindAnn = new Outcome();
        Calrinex.asyncBindTwitterAccount(login(bindAnn));
        signInWithTwitter();
        assertEquals(other, await(bindAnn).ok().value(0));
        Outcome unbind = new Outcome();
        Calrinex.asyncUnbindTwitterAccount(simple(unbind));
        await(unbind).ok();
        assertFalse(Calrinex.hasBindedTwitter());
    }

    @Test
    public void aDeniedOrRevokedTwitterSignInAnswersAnErrorOnTheMainThread() throws Exception {
        // With no Twitter user on the server, registering fails with AuthFailed and leaves no
        // Twitter session active.
        Outcome o = new Outcome();
        Calrinex.asyncRegisterWithTwitter(login(o));
        signInWithTwitter();
        await(o).failed(CalrinexError.AuthFailed);
        assertFalse(Calrinex.isTwitterSessionActive());

        twitterServer.addUser(7, "Tom");
        registerWithTwitter(7);
        twitterServer.reset(); // the saved access token is no longer valid
        Outcome revoked = new Outcome();
        Calrinex.asyncLoginWithTwitter(login(revoked));
        // The rejected token answers ServerFailed, and revoked.thread, the thread the callback ran
        // on, must be the main looper's thread.
        await(revoked).failed(CalrinexError.ServerFailed);
        assertSame(Looper.getMainLooper().getThread(), revoked.thread);
    }

    @Test
    public void twitterFriendsAreMutualFollowsWithNamesAndPictures() throws Exception {
        // Users 1 and 2 follow each other, while 3 and 4 each have only a one-way link with 1, so
        // user 2 is the only friend. User 2 registers first, so it is already a player when user 1
        // registers and syncs.
        twitterServer.addUser(1, "Me");
        twitterServer.addUser(2, "Mutual");
        twitterServer.addUser(3, "Followed");
        twitterServer.addUser(4, "Follower");
        twitterServer.follow(2, 1);
        twitterServer.follow(1, 2);
        twitterServer.follow(1, 3);
        twitterServer.follow(4, 1);
        registerWithTwitter(2);
        newDevice();
        registerWithTwitter(1);

        Outcome diff = new Outcome();
        Calrinex.asyncUpdateGraphDiffWithTwitter(graph(diff));
        List<Friend> synced = await(diff).ok().value(0);
        assertEquals(1, synced.size());
        assertEquals("Mutual", synced.get(0).getDisplayName());

        Outcome friends = new Outcome();
        Calrinex.asyncFetchFriends(friends(friends));
        List<Friend> list = await(friends).ok().value(0);
        Friend mutual = list.get(0);
        assertEquals("Mutual", mutual.getDisplayName());
        Outcome picture = new Outcome();
        // The icon is fetched by the friend's Calrinex id; value(1) holds the Bitmap, 24 pixels
        // wide here.
        Calrinex.asyncFetchIcon(mutual.getCalrinexId(), image(picture));
        assertEquals(24, ((Bitmap) await(picture).ok().value(1)).getWidth());
    }

    @Test
    public void graphDiffSendsOnlyNewFriendsFromBothNetworks() throws Exception {
        twitterServer.addUser(1, "Me");
        twitterServer.addUser(2, "Tweep");
        twitterServer.follow(1, 2);
        twitterServer.follow(2, 1);
        Outcome neither = new Outcome();
        // With neither network bound, the diff answers an empty list, read without await.
        Calrinex.asyncUpdateGraphDiff(graph(neither));
        assertTrue(((List<?>) neither.ok().value(0)).isEmpty());

        // The extra Facebook user passed here and Twitter user 2, who follows user 1 back, are
        // what the first diff must report.
        registerWithFacebook(fbUser("100", "Alice"), fbUser("200", "Bob"));
        twitterServer.signInAs(1L);
        Outcome bind = new Outcome();
        Calrinex.asyncBindTwitterAccount(login(bind));
        signInWithTwitter();
        await(bind).ok();

        Outcome first = new Outcome();
        Calrinex.asyncUpdateGraphDiff(graph(first));
        List<String> names = new ArrayList<String>();
        List<Friend> found = await(first).ok().value(0);
        for (Friend friend : found) {
            names.add(friend.getDisplayName());
        }
        // Sorting by natural order keeps the check independent of the order in which the two
        // networks' friends arrive.
        names.sort(null);
        assertEquals(Arrays.asList("Bob", "Tweep"), names);

        Outcome second = new Outcome();
        // A Facebook-only diff right after is empty because its friend was already sent by the
        // first diff.
        Calrinex.asyncUpdateGraphDiffWithFacebook(graph(second));
        assertTrue(((List<?>) await(second).ok().value(0)).isEmpty());
    }

    @Test
    public void idsAreDividedIntoBatchesOfAHundredWithTheRemainderLast() {
        List<Long> ids = new ArrayList<Long>();
        // 250 ids split by 100 give batches of 100, 100 and 50 in order, so the last element of
        // the third batch is id 249.
        for (long i = 0; i < 250; i++) {
            ids.add(i);
        }
        List<long[]> batches = TwitterAccessor.divideIdsBy(100, ids);
        assertEquals(3, batches.size());
        assertEquals(100, batches.get(1).length);
        assertEquals(50, batches.get(2).length);
        assertEquals(249, batches.get(2)[49]);
        // Exactly 200 ids make two full batches with no empty third one, and 7 ids still make a
        // non-empty first batch.
        assertEquals(2, TwitterAccessor.divideIdsBy(100, ids.subList(0, 200)).size());
        assertNotEquals(0, TwitterAccessor.divideIdsBy(100, ids.subList(0, 7)).get(0).length);
    }
}
