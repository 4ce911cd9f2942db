package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.List;

/**
 * Stand-in for the Facebook SDK 3.x Graph API requests (see Session): "me" answers the user who
 * signed in to the session, "my friends" his friends. Like the SDK, executeAsync answers on the
 * main thread; a session that is not open answers an error.
 */
public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public interface GraphUserListCallback {
        void onCompleted(List<GraphUser> users, Response response);
    }

    private final Runnable answer;

    private Request(Runnable answer) {
        this.answer = answer;
    }

    public static Request newMeRequest(final Session session, final GraphUserCallback callback) {
        return new Request(new Runnable() {
            @Override
            public void run() {
                FacebookRequestError error = error(session);
                callback.onCompleted(error == null ? session.user : null, new Response(error));
            }
        });
    }

    public static Request newMyFriendsRequest(final Session session, final GraphUserListCallback callback) {
        return new Request(new Runnable() {
            @Override
            public void run() {
                FacebookRequestError error = error(session);
                callback.onCompleted(error == null ? Session.friendsOf(session.user) : null, new Response(error));
            }
        });
    }

    /**
     * Unlike the SDK, whose executeAsync returns a RequestAsyncTask, this returns nothing.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    private static FacebookRequestError error(Session session) {
        if (session == null || !session.isOpened()) {
            return new FacebookRequestError("An active access token must be used to query information.");
        }
        return null;
    }
}
