/*
 * Wraps the Facebook SDK session for login, the user's own id and friend lists. The constructor
 * makes sure an active Session exists and opens one whose token was loaded from cache. login
 * stores the callback and opens the session; statusCallback then runs on the UI thread and sends a
 * /me request once the state is OPENED. That request caches the id locally, records the user's
 * picture URL and reports success. asyncFetchFriends fills the friend-name and picture maps keyed
 * by Uci.
 */
package com.calrinex;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.calrinex.security.Hash;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class FacebookAccessor{
    private Activity activity;
    private OnFacebookLoginCallback loginCallback;

    /**
     * Replaced as a whole after each successful friend fetch, so readers see either the old list
     * or the new one.
     */
    private Map<Uci, String> friends = new HashMap<Uci, String>();
    /**
     * Filled in place by both the friend fetch and the /me request and never cleared, so entries
     * build up over time.
     */
    private Map<Uci, String> pictures = new HashMap<Uci, String>();
    /**
     * Set by the /me request, or loaded lazily from the local DB cache in getSelfId.
     */
    private String facebookId;

    public FacebookAccessor(Activity activity) {
        this.activity = activity;
        init();
    }

    /**
     * Acts only when no session is active. A new session whose state shows a token loaded from
     * cache is opened for reading at once, with statusCallback attached.
     */
    private void init(){
        Session session = Session.getActiveSession();
        // FacebookSessionを生成
        if(session == null){
            if(session == null){
                session = new Session(activity);
            }
            Session.setActiveSession(session);

            if(session.getState().equals(SessionState.CREATED_TOKEN_LOADED)){
                session.openForRead(new Session.OpenRequest(activity).setCallback(statusCallback));
            }
        }
    }

    public void asyncFetchFriends(final OnUpdateUciCallback callback){
        Request.newMyFriendsRequest(Session.getActiveSession(),
                new Request.GraphUserListCallback() {
                    public void onCompleted(List<GraphUser> users, Response response) {
                        Log.d("Calrinex", "FA.asyncFetchFriends: complete");
                        FacebookRequestError error = response.getError();
                        // On error, both maps are left as they were.
                        if(error == null) {
                            Map<Uci, String> friends = new HashMap<Uci, String>();
                            for(GraphUser user : users){
                                Uci uci = Uci.facebook(user.getId());
                                friends.put(uci, user.getName());
                                String url = "https://graph.facebook.com/" + user.getId() + "/picture";
                                pictures.put(uci, url);
                            }
                            // Swapping the field only after the loop keeps getFriendName on the
                            // complete previous list while the request is in flight.
                            FacebookAccessor.this.friends = friends;
                            callback.onSuccess(friends);
                        }else{
                            Log.d("Calrinex", error.getErrorMessage());
                            callback.onError(CalrinexError.ServerFailed, "facebook error");
                        }
                    }
                }).executeAsync();
    }

    public void asyncFetchFacebookId(){
        sendRequests(Session.getActiveSession(), loginCallback);
    }

    /**
     * Throws NullPointerException at once when no login callback is stored, so
     * asyncFetchFacebookId needs an earlier call to login.
     */
    private void sendRequests(final Session session, final OnFacebookLoginCallback callback) {
        if(callback == null) throw new NullPointerException();
        Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
            public void onCompleted(GraphUser user, Response response) {
                // If the response is successful
                if (user != null) {
                    facebookId = user.getId();
                    // local cache
                    Calrinex.getLocalDB().setCachedFacebookId(facebookId);

                    // Facebookの写真URLをセットする
                    String url = "https://graph.facebook.com/" + user.getId() + "/picture";
                    pictures.put(Uci.facebook(facebookId), url);
                    callback.onSuccess(user.getId(), user.getName());
                }else{
                    // When user is null, the response error's message is logged and ServerFailed
                    // is reported.
                    Log.d("Calrinex", response.getError().getErrorMessage());
                    callback.onError(CalrinexError.ServerFailed, "facebook error");
                }
            }
        });
        request.executeAsync();
    }

    public void save() {
        Session.saveSession(Session.getActiveSession(), null);
    }

    /**
     * Moves the reaction onto the activity's UI thread. Only OPENED, which fetches the id, and
     * CLOSED_LOGIN_FAILED, which reports AuthFailed, are acted on, and only after login has set
     * loginCallback.
     */
    private Session.StatusCallback statusCallback = new Session.StatusCallback() {
        @Override
        public void call(final Session session, final SessionState state, final Exception exception) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("Calrinex", state.toString());
                    if (state.equals(SessionState.OPENED) && loginCallback != null) {
                        asyncFetchFacebookId();
                    }else if(state.equals(SessionState.CLOSED_LOGIN_FAILED) && loginCallback != null){
                        loginCallback.onError(CalrinexError.AuthFailed, state.toString());
                    }
                }
            });
        }
    };

    /**
     * ログイン処理をする
     *
     * @param loginCallback 処理が完了した時に呼び出されるコールバック関数
     */
    public void login(OnFacebookLoginCallback loginCallback){
        // Must be stored before opening, because statusCallback reads it when the state changes.
        this.loginCallback = loginCallback;
        Session session = Session.getActiveSession();
        // A session that is neither opened nor closed, such as a freshly created one, is opened in
        // place. Otherwise openActiveSession replaces it and may show the login UI.
        if(!session.isOpened() && !session.isClosed()) {
            session.openForRead(new Session.OpenRequest(activity).setCallback(statusCallback));
        }else{
            Session.openActiveSession(activity, true, statusCallback);
        }
    }

    public void logout(){
        Session session = Session.getActiveSession();
        if(session.isOpened()){
            session.closeAndClearTokenInformation();
        }
    }

    /**
     * Must be forwarded from the activity's own onActivityResult so the session can finish a login
     * that returned through another activity.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        Session session = Session.getActiveSession();
        session.onActivityResult(activity, requestCode, resultCode, data);
    }

    public String getFriendName(Uci uci){
        // Returns null for anyone not in the last fetched list, including before the first fetch
        // completes.
        String displayName = friends.get(uci);
        return displayName;
    }

    /**
     * 現在、Facebookにログインしているかどうかを取得する
     *
     * @return ログインしていればtrue、していなければfalse
     */
    public boolean isFacebookSessionActive(){
        // Requires both a known id, in memory or cached, and an opened session; a cached id alone
        // is not enough.
        String selfId = getSelfId();
        if(selfId == null) return false;

        Session session = Session.getActiveSession();
        return session.isOpened();
    }

    /**
     * Facebookの自分のIDを取得する
     */
    public String getSelfId(){
        // Falls back to the local DB cache while the field is null; once it is set, the in-memory
        // value is returned.
        if(facebookId == null){
            facebookId = Calrinex.getLocalDB().getCachedFacebookId();
        }
        return facebookId;
    }

    /**
     * 対象のUciのURLを取得する
     */
    public String getPictureUrl(Uci uci){
        return pictures.get(uci);
    }


    /**
     * 初期のパスワードを取得する
     */
    public String getDefaultPassword(){
        // Reads only the field and not getSelfId, so it throws until the /me request or a
        // getSelfId call has set facebookId.
        if(facebookId == null){
            throw new NullPointerException();
        }
        return Hash.encode(facebookId);
    }
}
