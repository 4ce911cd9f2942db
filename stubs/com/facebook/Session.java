package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK 3.x Session (Facebook's sign-in service is not rebuilt). It plays
 * Facebook's part for the one account that the example or test names with signInAs: opening a
 * session for read starts the login screen for result and reports OPENING, as the SDK does; the
 * screen's result, handed on to onActivityResult, opens the session for that account (OPENED), or
 * fails it (CLOSED_LOGIN_FAILED) when the screen was cancelled or nobody signs in. An opened
 * session's token is kept in the app's preferences, so a later Session starts
 * CREATED_TOKEN_LOADED and opens without the screen.
 */
public class Session {
    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;
    public static final String LOGIN_ACTION = "com.facebook.stand_in.LOGIN";
    private static final String PREFERENCES = "com.facebook.SharedPreferencesTokenCachingStrategy.DEFAULT_KEY";
    private static final String KEY_USER_ID = "com.facebook.TokenCachingStrategy.UserId";
    private static final String SAVE_KEY = "com.facebook.sdk.Session.saveSessionKey";

    private static Session activeSession;
    private static GraphUser account;
    private static List<GraphUser> accountFriends = new ArrayList<GraphUser>();

    private final SharedPreferences tokenCache;
    private SessionState state;
    private StatusCallback callback;
    GraphUser user;

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        private final Activity activity;
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
            this.activity = activity;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    /**
     * Stand-in only: the Facebook account that signs in on the login screen, and his friends; a
     * null user lets nobody sign in.
     */
    public static void signInAs(GraphUser user, List<GraphUser> friends) {
        account = user;
        accountFriends = friends == null ? new ArrayList<GraphUser>() : new ArrayList<GraphUser>(friends);
    }

    static List<GraphUser> friendsOf(GraphUser user) {
        return user == account ? new ArrayList<GraphUser>(accountFriends) : new ArrayList<GraphUser>();
    }

    public Session(Context context) {
        tokenCache = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        state = tokenCache.contains(KEY_USER_ID) ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(activity);
        if (session.state != SessionState.CREATED_TOKEN_LOADED && !allowLoginUI) {
            return null;
        }
        setActiveSession(session);
        session.openForRead(new OpenRequest(activity).setCallback(callback));
        return session;
    }

    /** Keeps the session's state in the bundle, where there is one. */
    public static void saveSession(Session session, Bundle bundle) {
        if (session != null && bundle != null) {
            // Only the state's name is kept; the SDK puts the whole session in the bundle so that
            // it can be restored.
            bundle.putString(SAVE_KEY, session.state.name());
        }
    }

    public final SessionState getState() {
        return state;
    }

    public final boolean isOpened() {
        return state.isOpened();
    }

    public final boolean isClosed() {
        return state.isClosed();
    }

    public final void openForRead(OpenRequest request) {
        callback = request.callback;
        if (state == SessionState.CREATED_TOKEN_LOADED) {
            String userId = tokenCache.getString(KEY_USER_ID, null);
            finish(account != null && account.getId().equals(userId) ? account : null);
        } else if (state == SessionState.CREATED) {
            setState(SessionState.OPENING);
            request.activity.startActivityForResult(new Intent(LOGIN_ACTION), DEFAULT_AUTHORIZE_ACTIVITY_CODE);
        } else {
            throw new UnsupportedOperationException("Session: an attempt was made to open a session that has a pending request.");
        }
    }

    public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE || state != SessionState.OPENING) {
            return false;
        }
        finish(resultCode == Activity.RESULT_OK ? account : null);
        return true;
    }

    public final void closeAndClearTokenInformation() {
        tokenCache.edit().clear().commit();
        user = null;
        setState(SessionState.CLOSED);
    }

    private void finish(GraphUser signedIn) {
        user = signedIn;
        if (signedIn == null) {
            tokenCache.edit().clear().commit();
            setState(SessionState.CLOSED_LOGIN_FAILED);
        } else {
            tokenCache.edit().putString(KEY_USER_ID, signedIn.getId()).commit();
            setState(SessionState.OPENED);
        }
    }

    private void setState(SessionState newState) {
        state = newState;
        if (callback != null) {
            callback.call(this, newState, null);
        }
    }
}
