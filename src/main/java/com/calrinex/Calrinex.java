/*
 * Acts as a static facade over one shared Calrinex object that holds the host Activity, a LocalDB
 * store, an APIAccessor, and Facebook and Twitter accessors. Most public async calls look up that
 * object through getInstance, which throws until initialize has run. They then check network
 * reachability and validate their arguments, reporting any failure to the caller's callback, and
 * forward to the APIAccessor. Device, phone and SNS login or registration each build a Uci
 * identity and pair it with a password that is generated once and kept in LocalDB. Graph diffing
 * gathers friend Ucis from the SNS accessors, removes those already in the synced table and
 * uploads only the rest. Notification extras are copied into a static map that
 * getNotificationParameters hands out once; onDestroy drops the shared object so initialize can
 * run again.
 */
package com.calrinex;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.calrinex.security.AESCipher;
import com.calrinex.security.Hash;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Final with a private constructor, so the only object comes from initialize and is kept in the
 * static instance field that every static method reads.
 */
public final class Calrinex {

    /**
     * Host Activity used for system services, runOnUiThread posting and building helpers;
     * onDestroy sets it to null.
     */
    private Activity context;
    /**
     * Stays null if the FacebookAccessor constructor throws; onActivityResult tests for null
     * before forwarding to it.
     */
    private FacebookAccessor facebook;
    /**
     * Stays null if the TwitterAccessor constructor throws; onNewIntent tests for null before
     * forwarding to it.
     */
    private TwitterAccessor twitter;

    public static final String TAG = "Calrinex";
    /**
     * Period names passed to the APIAccessor ranking fetches; the current and previous ranking
     * methods differ only in which constant they pass.
     */
    public static final String RANKING_TYPE_CURRENT = "current";
    public static final String RANKING_TYPE_PREVIOIUS = "previous";
    /**
     * Static and filled by registerGCM from manifest meta-data; it keeps its earlier value when
     * that lookup fails.
     */
    public static String GCMSenderId = "";
    private LocalDB localDB;
    
    private APIAccessor api;
    /**
     * Toggled by setShouldLockApi and unlockAPI and exposed by shouldLockApi(); all three are
     * instance methods reached through the instance field.
     */
    private boolean shouldLockApi = false;
    
    /**
     * Set by setOnReceivedNotificationCallback; while it is null, onReceivedNotification drops
     * incoming messages.
     */
    private OnReceiveNotificationCallback notificationCallback;
    
    /**
     * Static rather than per instance, so extras captured by onNewIntent are kept even before
     * initialize; getNotificationParameters reads it and sets it back to null.
     */
    private static Map<String, String> notificationParameters;
    
    public static Calrinex instance;
    
    /**
     * Order matters: localDB and api are built before GCM and SNS setup. Exceptions from
     * registerGCM are not caught, so they leave initialize without assigning instance. Failures
     * while building the SNS accessors are only logged.
     */
    private Calrinex(
            Activity context,
            String gameKey,
            String gameToken,
            boolean useMock,
            boolean debugMode) {
        
        // Only null is rejected; empty strings pass through to the APIAccessor unchanged.
        if (context == null) {
            throw new NullPointerException("context is empty");
        }
        if (gameKey == null) {
            throw new NullPointerException("gemeKey is empty");
        }
        if (gameToken == null) {
            throw new NullPointerException("gameToken is empty");
        }
        
        this.context = context;
        this.localDB = new LocalDB(context);
        // useMock chooses between the mock and HTTP accessors; see factoryAPIAccessor.
        this.api = factoryAPIAccessor(context, gameKey, gameToken, useMock);
        
        registerGCM(context);
        
        // Catches Throwable, so Errors such as NoClassDefFoundError from the accessor also leave
        // facebook null instead of aborting setup.
        try {
            facebook = new FacebookAccessor(context);
        } catch (Throwable e) {
            Log.d("Calrinex", "failed to init sns auth process -> " + e.getMessage());
        }
        
        // initializeTwitter sits in the same try block, so it runs only when the TwitterAccessor
        // constructor returned; a throw inside it is logged, and twitter keeps its object.
        try {
            twitter = new TwitterAccessor(context);
            initializeTwitter(context);
        } catch (Throwable e) {
            Log.d("Calrinex", "failed to init sns auth process -> " + e.getMessage());
        }
        
        Log.d("Calrinex", "calrinex initalized built: 2014/04/01");
    }
    
    /**
     * Shorthand for the real HTTP accessor (useMock false) with debugMode false.
     */
    public static void initialize(Activity context, String gameKey, String gameToken) {
        initialize(context, gameKey, gameToken, false, false);
    }
    
    public static void initialize(Activity context, String gameKey, String gameToken, boolean useMock, boolean debugMode) {
        // Throws IllegalStateException when an instance already exists; call onDestroy first to
        // initialize again.
        checkDuplicateInitialization();
        instance = new Calrinex(context, gameKey, gameToken, useMock, debugMode);
    }
    
    /**
     * Reads the Twitter key and secret from the application's meta-data bundle. If either is
     * missing, the accessor is left without initializeTwitter having been called. A null metaData
     * bundle throws a NullPointerException, which the constructor's Throwable handler logs.
     */
    private void initializeTwitter(Context context) {

        ApplicationInfo ai;
        try {
            ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            String apiKey = ai.metaData.getString("twitterApiKey");
            String apiSecret = ai.metaData.getString("twitterApiSecret");
            if (apiKey == null || apiSecret == null) {
                Log.d(Calrinex.TAG, "missing twitter api setting");
                return;
            }
            twitter.initializeTwitter(apiKey, apiSecret);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }
    
    /**
     * Static, but it needs initialize first because it takes the instance's context. It opens a
     * separate LocalDB on that context instead of using the instance's localDB, and stores the
     * class, name and icon id for later notification display.
     */
    public static void setNotificationSettings(Class<?> appClass, String appName, int appIconId) {
        Log.d(TAG, "setNotificationSettings: " + appClass.getName() + " title:" + appName + " icon:" + appIconId);
        LocalDB localDB = new LocalDB(getInstance().context);
        localDB.setAppClass(appClass);
        localDB.setAppName(appName);
        localDB.setAppIconId(appIconId);
    }
    
    /**
     * Reads the sender id, runs the GCM device and manifest checks, and asks GCM to register only
     * when no registration id is stored yet.
     */
    private void registerGCM(Context context) {
        
        Log.d(TAG, "Start register GCM");
        
        ApplicationInfo ai;
        try {
            ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // Keeps everything after the first character of the meta-data value; for example,
            // "s12345" becomes "12345". A missing key or a null metaData bundle throws a
            // NullPointerException, which the catch below handles.
            GCMSenderId = ai.metaData.getString("GCMSenderId").substring(1);
        } catch (PackageManager.NameNotFoundException | NullPointerException e) {
            Log.d(TAG, "missing CGMSenderId in AndroidManifest");
        }
        
        // GCMRegistrar's checks throw when the device or manifest can't use GCM. Those exceptions
        // are not caught here and propagate out of the constructor.
        GCMRegistrar.checkDevice(context);
        GCMRegistrar.checkManifest(context);
        String gcmId = GCMRegistrar.getRegistrationId(context);
        Log.d(TAG, "regId:" + gcmId);
        
        // An empty registration id means the device has not registered yet. GCMRegistrar.register
        // is asynchronous, and its result goes to the app's GCM receiver rather than back to this
        // method.
        if (gcmId.equals("")) {
            if (GCMSenderId == null || GCMSenderId.equals("0")) {
                Log.d(TAG, "corrupt CGMSenderId in AndroidManifest");
            } else {
                GCMRegistrar.register(context, GCMSenderId);
            }
        }
    }
    
    /**
     * Reachability is checked first, so with no network the caller gets NetworkFlightMode even
     * before the mobile-network check. The number passes through Uci.regularizePhone before it is
     * sent.
     */
    public static void asyncVerifyPhoneNumber(String phoneNumber, final SimpleCalrinexCallback callback) {
        if (!checkReachability(callback)) {
            return;
        }
        // Requires a mobile-type network to be available, even when the active connection is
        // something else; see isConnectedWith3G.
        if (!isConnectedWith3G()) {
            callback.onError(CalrinexError.PhoneNumberLoginWithout3G, "");
            return;
        }

        String regularizedPhoneNumber = Uci.regularizePhone(phoneNumber);
        getApiAccessor().asyncVerifyPhoneNumber(regularizedPhoneNumber, callback);
    }
    
    
    /**
     * The phone Uci is built from the number stored in LocalDB, because phoneUci is given null.
     */
    public static void asyncFetchPasswordChangeCode(final OnFetchPasswordChangeCodeCallback callback) {
        if (!checkReachability(callback)) {
            return;
        }
        getApiAccessor().asyncFetchChangePasswordCode(phoneUci(null), callback);
    }
    
    /**
     * Adds the stored phone number as an extra login identity for the current account, using the
     * device password.
     */
    public static void asyncBindPhoneNumber(final OnLoginCallback callback) {
        if (!checkReachability(callback)) {
            return;
        }
        getApiAccessor().addUciForLogin(phoneUci(null), getDevicePassword(), callback);
    }
    
    /**
     * Fails locally with InvalidAPIParameter, without any network call, when LocalDB has no phone
     * binding recorded.
     */
    public static void asyncUnbindPhoneNumber(final SimpleCalrinexCallback callback) {
        if (!checkReachability(callback)) {
            return;
        }
        if (!hasBindedPhoneNumber()) {
            callback.onError(CalrinexError.InvalidAPIParameter, "not binded");
            return;
        }
        getApiAccessor().asyncUnbindUci(phoneUci(null), callback);
    }
    
    public static void asyncLoginWithPhoneNumber(final OnLoginCallback callback) {
        asyncLoginWithPhoneNumber(null, callback);
    }
    
    /**
     * A null phoneNumber falls back to the stored number. The third asyncLogin argument, a
     * password change code, is null here.
     */
    public static void asyncLoginWithPhoneNumber(String phoneNumber, final OnLoginCallback callback) {
        if (!checkReachability(callback)) {
            return;
        }
        getApiAccessor().asyncLogin(phoneUci(phoneNumber), getDevicePassword(), null, callback);
    }
    
    public static void asyncRegisterWithPhoneNumber(final OnLoginCallback callback) {
        asyncRegisterWithPhoneNumber(null, callback);
    }
    
    /**
     * Differs from asyncRegisterWithPhoneNumberSafe only in the boolean passed to asyncRegister:
     * true here, false there.
     */
    public static void asyncRegisterWithPhoneNumber(String phoneNumber, final OnLoginCallback callback) {
        if (!checkReachability(callback)) {
            return;
        }
        getApiAccessor().asyncRegister(phoneUci(phoneNumber), getDevicePassword(), true, callback);
    }
    
    public static void asyncRegisterWithPhoneNumberSafe(String phoneNumber, final OnLoginCallback callback) {
        if (!checkReachability(callback)) {
            return;
        }
        getApiAccessor().asyncRegister(phoneUci(phoneNumber), getDevicePassword(), false, callback);
    }
    
    /**
     * Takes the number from LocalDB rather than from a parameter, and passes true where
     * asyncRegisterPhoneNumberSafeWithSecret passes false.
     */
    public static void asyncRegisterPhoneNumberWithSecret(String secret, final OnLoginCallback callback) {
        if (!checkReachability(callback)) {
            return;
        }
        getApiAccessor().asyncRegisterPhoneNumberWithSecret(secret, getLocalDB().getSentPhoneNumber(), getDevicePassword(), true, callback);
    }
    
    public static void asyncRegisterWithPhoneNumberSafe(final OnLoginCallback callback) {
        asyncRegisterWithPhoneNumberSafe(null, callback);
    }
    
    public static void asyncRegisterPhoneNumberSafeWithSecret(String secret, final OnLoginCallback callback) {
        if (!checkReachability(callback)) {
            return;
        }
        getApiAccessor().asyncRegisterPhoneNumberWithSecret(secret, getLocalDB().getSentPhoneNumber(), getDevicePassword(), false, callback);
    }
    
    public static void asyncLoginWithPasswordChaangeCode(String passwordChangeCode, final OnLoginCallback callback) {
        asyncLoginWithPasswordChaangeCode(passwordChangeCode, null, callback);
    }
    
    /**
     * Same as asyncLoginWithPhoneNumber except that the change code fills the third asyncLogin
     * argument, which the plain login leaves null.
     */
    public static void asyncLoginWithPasswordChaangeCode(String passwordChangeCode, String phoneNumber, final OnLoginCallback callback) {
        if (!checkReachability(callback)) {
            return;
        }
        getApiAccessor().asyncLogin(phoneUci(phoneNumber), getDevicePassword(), passwordChangeCode, callback);
    }
    
    // 引数の番号、無ければasyncVerifyPhoneNumberで送った番号
    private static Uci phoneUci(String phoneNumber) {
        // Both branches go through Uci.phone, so a null argument with nothing stored passes
        // whatever getSentPhoneNumber returns straight to Uci.phone.
        return Uci.phone(phoneNumber != null ? phoneNumber : getLocalDB().getSentPhoneNumber());
    }

    /**
     * Runs the Facebook login first. Only on success does it store the Facebook Uci and access
     * token in the synced table, then register that Uci with the accessor's default password
     * rather than the device password.
     */
    public static void asyncRegisterWithFacebook(final OnLoginCallback callback) {

        if (!checkReachability(callback)) {
            return;
        }
        
        getInstance().facebook.login(new OnFacebookLoginCallback() {
            
            @Override
            public void onError(CalrinexError error, String details) {
                Log.d("Calrinex", error.toString());
                callback.onError(error, details);
            }
            
            @Override
            public void onSuccess(String uniqueId, String accessToken) {
                
                Uci uci = Uci.facebook(uniqueId);
                SyncedUciDBHelper helper = new SyncedUciDBHelper(getInstance().context);
                helper.addUci(uci.toString(), accessToken);
                getApiAccessor().asyncRegister(uci, getInstance().facebook.getDefaultPassword(), true, callback);
                // The helper is closed only after asyncRegister has been called, since the
                // registration call itself is asynchronous.
                helper.close();
            }
        });
    }
    
    /**
     * Twitter counterpart of asyncRegisterWithFacebook: it stores the Twitter Uci and token, then
     * registers with the Twitter accessor's default password.
     */
    public static void asyncRegisterWithTwitter(final OnLoginCallback callback) {

        if (!checkReachability(callback)) {
            return;
        }
        
        getInstance().twitter.login(new OnTwitterLoginCallback() {
            
            @Override
            public void onError(CalrinexError error, String details) {
                Log.d("Calrinex", error.toString());
                callback.onError(error, details);
            }
            
            @Override
            public void onSuccess(String uniqueId, String accessToken) {
                Uci uci = Uci.twitter(uniqueId);
                SyncedUciDBHelper helper = new SyncedUciDBHelper(getInstance().context);
                helper.addUci(uci.toString(), accessToken);
                getApiAccessor().asyncRegister(uci, getInstance().twitter.getDefaultPassword(), true, callback);
                helper.close();
            }
        });
    }
    
    /**
     * Stores the Twitter Uci and token like the register path, then logs in with a null password
     * change code.
     */
    public static void asyncLoginWithTwitter(final OnLoginCallback callback) {
        
        if (!checkReachability(callback)) {
            return;
        }
        
        getInstance().twitter.login(new OnTwitterLoginCallback() {
            
            @Override
            public void onError(CalrinexError error, String details) {
                Log.d("Calrinex", error.toString());
                callback.onError(error, details);
            }
            
            @Override
            public void onSuccess(String uniqueId, String accessToken) {
                Uci uci = Uci.twitter(uniqueId);
                SyncedUciDBHelper helper = new SyncedUciDBHelper(getInstance().context);
                helper.addUci(uci.toString(), accessToken);
                getApiAccessor().asyncLogin(uci, getInstance().twitter.getDefaultPassword(), null, callback);
            }
        });
    }
    
    /**
     * Facebook counterpart of asyncLoginWithTwitter, using the Facebook accessor's default
     * password.
     */
    public static void asyncLoginWithFacebook(final OnLoginCallback callback) {

        if (!checkReachability(callback)) {
            return;
        }

        getInstance().facebook.login(new OnFacebookLoginCallback() {
            
            @Override
            public void onError(CalrinexError error, String details) {
                Log.d("Calrinex", error.toString());
                callback.onError(error, details);
            }
            
            @Override
            public void onSuccess(String uniqueId, String accessToken) {
                Uci uci = Uci.facebook(uniqueId);
                SyncedUciDBHelper helper = new SyncedUciDBHelper(getInstance().context);
                helper.addUci(uci.toString(), accessToken);
                getApiAccessor().asyncLogin(uci, getInstance().facebook.getDefaultPassword(), null, callback);
            }
        });
    }
    
    /**
     * Binds rather than registers: after the Facebook login it calls addUciForLogin, so the
     * Facebook Uci becomes an extra login identity for the current account.
     */
    public static void asyncBindFacebookAccount(final OnLoginCallback callback) {
        if (!checkReachability(callback)) {
            return;
        }
        
        Log.d("Calrinex", "asyncBindFacebookAccount");
        getInstance().facebook.login(new OnFacebookLoginCallback() {
            @Override
            public void onError(CalrinexError error, String details) {
                Log.d("Calrinex", error.toString());
                callback.onError(error, details);
            }
            
            @Override
            public void onSuccess(String uniqueId, String accessToken) {
                Uci uci = Uci.facebook(uniqueId);
                SyncedUciDBHelper helper = new SyncedUciDBHelper(getInstance().context);
                helper.addUci(uci.toString(), accessToken);
                getApiAccessor().addUciForLogin(uci, getInstance().facebook.getDefaultPassword(), callback);
                helper.close();
            }
        });
    }
    
    /**
     * Twitter counterpart of asyncBindFacebookAccount.
     */
    public static void asyncBindTwitterAccount(final OnLoginCallback callback) {
        if (!checkReachability(callback)) {
            return;
        }
        
        Log.d(TAG, "asyncBindTwitterAccount");
        getInstance().twitter.login(new OnTwitterLoginCallback() {
            
            @Override
            public void onError(CalrinexError error, String details) {
                Log.d(TAG, error.toString());
                callback.onError(error, details);
            }
            
            @Override
            public void onSuccess(String uniqueId, String accessToken) {
                Uci uci = Uci.twitter(uniqueId);
                SyncedUciDBHelper helper = new SyncedUciDBHelper(getInstance().context);
                helper.addUci(uci.toString(), accessToken);
                getApiAccessor().addUciForLogin(uci, getInstance().twitter.getDefaultPassword(), callback);
                helper.close();
            }
        });
    }
    
    /**
     * Needs a recorded binding with an active session, and the user's own Facebook id. If that id
     * is null or empty, the local bind flag is cleared before reporting AuthFailed, so later
     * hasBindedFacebook calls return false.
     */
    public static void asyncUnbindFacebookAccount(final SimpleCalrinexCallback callback) {
        
        if (!checkReachability(callback)) {
            return;
        }
        
        Log.d("Calrinex", "asyncUnbindFacebookAccount");
        
        if (!hasBindedFacebook()) {
            callback.onError(CalrinexError.InvalidAPIParameter, "not binded");
            return;
        }
        
        String facebookId = getFacebookSelfId();
        if (facebookId == null || facebookId.length() < 1) {
            Log.d("Calrinex", "asyncUnbindFacebookAccount -> cannot fetch facebookId");
            
            getLocalDB().setBindedFacebook(false);
            callback.onError(CalrinexError.AuthFailed, "no facebook id fetched");
            
            return;
        }
        
        Uci uci = Uci.facebook(facebookId);
        getApiAccessor().asyncUnbindUci(uci, callback);
        
    }
    
    /**
     * Twitter counterpart of asyncUnbindFacebookAccount, including clearing the local bind flag
     * when no Twitter id can be fetched.
     */
    public static void asyncUnbindTwitterAccount(final SimpleCalrinexCallback callback) {
        
        if (!checkReachability(callback)) {
            return;
        }
        
        Log.d(TAG, "asyncUnbindTwitterAccount");
        
        if (!hasBindedTwitter()) {
            callback.onError(CalrinexError.InvalidAPIParameter, "not binded");
            return;
        }
        
        String twitterId = getTwitterSelfId();
        if (twitterId == null || twitterId.length() < 1) {
            Log.d(TAG, "asyncUnbindTwitterAccount -> cannot fetch twitterId");
            
            getLocalDB().setBindedTwitter(false);
            callback.onError(CalrinexError.AuthFailed, "no twitter id fetched");
            
            return;
        }
        
        Uci uci = Uci.twitter(twitterId);
        getApiAccessor().asyncUnbindUci(uci, callback);
        
    }
    
    /**
     * Guard used by initialize to allow only one instance until onDestroy clears it.
     */
    private static void checkDuplicateInitialization() {
        if (instance != null) {
            throw new IllegalStateException("dupulicate init");
        }
    }
    
    /**
     * Every static accessor goes through here, so calls made before initialize, or after
     * onDestroy, throw IllegalStateException.
     */
    private static Calrinex getInstance() {
        checkInitialized();
        return instance;
    }
    
    private static void checkInitialized() {
        if (instance == null) {
            throw new IllegalStateException("not initilized");
        }
    }
    
    /**
     * Registers the device identity: the Uci comes from the persisted UUID in getDeviceId, and the
     * password from getDevicePassword.
     */
    public static void asyncRegister(OnLoginCallback callback) {
        
        if (!checkReachability(callback)) {
            return;
        }
        
        Uci uci = Uci.device(getDeviceId());
        getApiAccessor().asyncRegister(uci, getDevicePassword(), true, callback);
    }
    
    /**
     * Chooses by the local hasRegistered flag alone. Each branch does its own reachability check.
     */
    public static void asyncAutoLogin(OnLoginCallback callback) {
        if (hasRegistered()) {
            asyncLogin(callback);
        } else {
            asyncRegister(callback);
        }
    }
    
    /**
     * Unlike most entry points, it skips the reachability check and goes straight to the accessor.
     */
    public static void asyncRegisterDevice(SimpleCalrinexCallback callback) {
        getApiAccessor().asyncRegisterDevice(callback);
    }
    
    public static void asyncLogin(OnLoginCallback callback) {
        
        if (!checkReachability(callback)) {
            return;
        }
        
        getApiAccessor().asyncLogin(Uci.device(getDeviceId()), getDevicePassword(), null, callback);
    }
    
    /**
     * Collects friend Ucis from whichever SNS accounts are bound and active, drops those already
     * in the synced table, and uploads the rest. synced is read once up front. found is one shared
     * set that the nested callbacks add to before processNewFriends makes the diff.
     */
    public static void asyncUpdateGraphDiff(final OnUpdateGrapheCallback callback) {
        
        if (!checkReachability(callback)) {
            return;
        }
        
        Log.d(TAG, "asyncUpdateGraphDiff: start");
        
        SyncedUciDBHelper helper = new SyncedUciDBHelper(getInstance().context);
        // The helper is closed right after the read, so later callbacks work on this in-memory set
        // only.
        final Set<Uci> synced = helper.findAll();
        helper.close();
        
        Log.d(TAG, "asyncUpdateGraphDiff: synced -> " + synced.size());
        
        final Set<Uci> found = new HashSet<Uci>();
        // Final step shared by all branches: it merges the last fetched map into found and diffs
        // it against synced.
        final OnUpdateUciCallback afterFoundCallback = new OnUpdateUciCallback() {
            
            @Override
            public void onError(CalrinexError error, String details) {
                callback.onError(error, details);
            }
            
            @Override
            public void onSuccess(Map<Uci, String> uciList) {
                processNewFriends(callback, synced, found, uciList);
            }
        };
        
        Log.d(TAG, "asyncUpdateGraphDiff: async start");
        
        // hasBindedFacebook and hasBindedTwitter already require an active session, so each pair
        // of checks passes or fails together.
        if (hasBindedFacebook() && isFacebookSessionActive() && hasBindedTwitter() && isTwitterSessionActive()) {
            
            // Facebook friends are collected first, then Twitter friends are added before diffing
            getInstance().context.runOnUiThread(new Runnable() {
                // Facebook is fetched on the UI thread. Its Ucis go into found before the Twitter
                // fetch starts, so processNewFriends then sees both sets.
                @Override public void run() {
                    asyncUpdateGraphWithFacebook(new OnUpdateUciCallback() {
                        @Override
                        public void onError(CalrinexError error, String details) {
                            callback.onError(error, details);
                        }
                        @Override
                        public void onSuccess(Map<Uci, String> uciList) {
                            for(Uci uci: uciList.keySet()) {
                                found.add(uci);
                            }
                            asyncUpdateGraphWithTwitter(afterFoundCallback, synced, found);
                        }
                    }, synced, found);
                }
            });
            
        } else if (hasBindedFacebook() && isFacebookSessionActive()) {
            
            getInstance().context.runOnUiThread(new Runnable() {
                @Override public void run() {
                    asyncUpdateGraphWithFacebook(afterFoundCallback, synced, found);
                }
            });
            
        } else if (hasBindedTwitter() && isTwitterSessionActive()) {
            
            // Twitter-only path, run on the calling thread without posting to the UI thread.
            asyncUpdateGraphWithTwitter(afterFoundCallback, synced, found);
            
        } else {
            
            // No bound network is active, so found is still empty here and the callback gets an
            // empty list without any request.
            if (found.size() < 1) {
                Log.d(TAG, "asyncUpdateGraphDiff: no new friends");
                callback.onSuccess(new ArrayList<>());
            } else {
                getApiAccessor().asyncUpdateGraph(found, callback);
            }
            
        }
        
        // Logged when the fetches have been started, not when they finish; results arrive later
        // through the callbacks.
        Log.d(TAG, "asyncUpdateGraphDiff: call done");
    }
    
    /**
     * Facebook-only diff that, unlike asyncUpdateGraphDiff, checks neither reachability nor
     * binding and starts the fetch on the calling thread.
     */
    public static void asyncUpdateGraphDiffWithFacebook(final OnUpdateGrapheCallback callback) {
        
        SyncedUciDBHelper helper = new SyncedUciDBHelper(getInstance().context);
        final Set<Uci> synced = helper.findAll();
        final Set<Uci> found = new HashSet<Uci>();
        
        asyncUpdateGraphWithFacebook(new OnUpdateUciCallback() {
            @Override
            public void onError(CalrinexError error, String details) {
                callback.onError(error, details);
            }
            @Override
            public void onSuccess(Map<Uci, String> uciList) {
                processNewFriends(callback, synced, found, uciList);
            }
        }, synced, found);
    }
    
    /**
     * Twitter-only counterpart of asyncUpdateGraphDiffWithFacebook, with the same missing
     * reachability and binding checks.
     */
    public static void asyncUpdateGraphDiffWithTwitter(final OnUpdateGrapheCallback callback) {
        
        SyncedUciDBHelper helper = new SyncedUciDBHelper(getInstance().context);
        final Set<Uci> synced = helper.findAll();
        final Set<Uci> found = new HashSet<Uci>();
        
        asyncUpdateGraphWithTwitter(new OnUpdateUciCallback() {
            @Override
            public void onError(CalrinexError error, String details) {
                callback.onError(error, details);
            }
            @Override
            public void onSuccess(Map<Uci, String> uciList) {
                processNewFriends(callback, synced, found, uciList);
            }
        }, synced, found);
    }
    
    /**
     * Relays the Facebook accessor's friend map to the given callback unchanged and only adds
     * logging; the diff itself happens in processNewFriends.
     */
    private static void asyncUpdateGraphWithFacebook(final OnUpdateUciCallback callback, final Set<Uci> synced, final Set<Uci> found) {
     
        Log.d(TAG, "asyncUpdateGraphWithFacebook: start");
        getInstance().facebook.asyncFetchFriends(new OnUpdateUciCallback() {
            @Override
            public void onError(CalrinexError error, String details) {
                callback.onError(error, details);
            }
            @Override
            public void onSuccess(Map<Uci, String> uciList) {
                Log.d(TAG, "asyncUpdateGraphWithFacebook: success");
                callback.onSuccess(uciList);
            }
        });
    }

    /**
     * Adds the fetched keys to found, removes every synced Uci, and uploads what remains. For
     * example, synced {A,B}, found {C} and fetched {B,D} give {C,B,D}, which becomes {C,D} after
     * removal. The map values are ignored.
     */
    private static void processNewFriends(final OnUpdateGrapheCallback callback,
            final Set<Uci> synced, final Set<Uci> found, Map<Uci, String> uciList) {
        
        Set<Uci> newfounds = uciList.keySet();
        Log.d(TAG, "new found -> " + newfounds.size());
        
        for (Uci uci: newfounds) {
            found.add(uci);
        }
        
        for (Uci uci: synced) {
            found.remove(uci);
        }
        
        // When nothing new remains, it reports an empty list and makes no network call.
        if (found.size() < 1) {
            callback.onSuccess(new ArrayList<>());
        } else {
            Log.d(TAG, "diff -> " + found.size());
            getApiAccessor().asyncUpdateGraph(found, callback);
        }
    }
    
    /**
     * Twitter counterpart of asyncUpdateGraphWithFacebook; it relays the fetched map unchanged.
     */
    private static void asyncUpdateGraphWithTwitter(final OnUpdateUciCallback callback, final Set<Uci> synced, final Set<Uci> found) {
        
        Log.d(TAG, "asyncUpdateGraphWithTwitter: start");
        getInstance().twitter.asyncFetchFriends(new OnUpdateUciCallback() {
            @Override
            public void onError(CalrinexError error, String details) {
                callback.onError(error, details);
            }
            @Override
            public void onSuccess(Map<Uci, String> uciList) {
                Log.d(TAG, "asyncUpdateGraphWithTwitter: success");
                callback.onSuccess(uciList);
            }
        });
    }
    
    public static void asyncFetchFriends(OnFetchFriendsCallback callback) {
        
        if (!checkReachability(callback)) {
            return;
        }
        
        getApiAccessor().asyncFetchFriends(callback);
    }
    
    /**
     * Current and previous rankings differ only in the period constant passed to the accessor.
     */
    public static void asyncFetchRankingCurrent(OnFetchRankingCallback callback) {
        
        if (!checkReachability(callback)) {
            return;
        }
        
        getApiAccessor().asyncFetchRanking(Calrinex.RANKING_TYPE_CURRENT, callback);
    }
    
    public static void asyncFetchRankingPrevious(OnFetchRankingCallback callback) {
        
        if (!checkReachability(callback)) {
            return;
        }
        
        getApiAccessor().asyncFetchRanking(Calrinex.RANKING_TYPE_PREVIOIUS, callback);
    }
    
    /**
     * Passes the stage to the accessor without running validateStage.
     */
    public static void asyncFetchRankingCurrentWithStage(String stage, OnFetchRankingCallback callback) {
        
        if (!checkReachability(callback)) {
            return;
        }
        
        getApiAccessor().asyncFetchRankingPeriodAndStage(Calrinex.RANKING_TYPE_CURRENT, stage, callback);
    }
    
    public static void asyncFetchRankingPreviousWithStage(String stage, OnFetchRankingCallback callback) {
        
        if (!checkReachability(callback)) {
            return;
        }
        
        getApiAccessor().asyncFetchRankingPeriodAndStage(Calrinex.RANKING_TYPE_PREVIOIUS, stage, callback);
    }
    
    /**
     * Validates the stage after the reachability check, so an invalid stage is reported only when
     * the network is up.
     */
    public static void asyncFetchRankingStage(String stage, OnFetchRankingCallback callback) {
        
        if (!checkReachability(callback)) {
            return;
        }
        
        if (!validateStage(stage, callback)) {
            return;
        }
        
        getApiAccessor().asyncFetchRankingStage(stage, callback);
    }

    public static void asyncFetchRankingLastScores(OnFetchRankingCallback callback) {
        
        if (!checkReachability(callback)) {
            return;
        }
        
        // A null stage asks for the last scores without a stage filter; the WithStage variant
        // passes a validated stage instead.
        getApiAccessor().asyncFetchRankingLastScores(null, callback);
    }

    /**
     * Reports InvalidAPIParameter to the callback and returns false, and callers then return at
     * once. The stage must be 1 to 16 characters of ASCII letters, digits or '/'. For example,
     * "world1/stage3" (13 characters) passes, "stage-1" fails on the hyphen, and a 17-character
     * name fails on length.
     */
    private static boolean validateStage(String stage, CalrinexCallback callback) {
        
        if (stage == null || stage.length() < 1 || stage.length() > 16) {
            callback.onError(CalrinexError.InvalidAPIParameter, "invalid stage name length");
            return false;
        }
        
        if (!stage.matches("^[0-9a-zA-Z/]+$")) {
            callback.onError(CalrinexError.InvalidAPIParameter, "invalid stage");
            return false;
        }
        
        return true;
    }

    public static void asyncFetchRankingLastScoresWithStage(String stage, OnFetchRankingCallback callback) {

        if (!checkReachability(callback)) {
            return;
        }
        
        if (!validateStage(stage, callback)) {
            return;
        }
        
        getApiAccessor().asyncFetchRankingLastScores(stage, callback);
    }

    /**
     * A null comment is allowed; anything longer than 20 characters is rejected. The stage sent to
     * the accessor is null.
     */
    public static void asyncAddCommentToLastScore(String comment, SimpleCalrinexCallback callback) {
        
        if (!checkReachability(callback)) {
            return;
        }
        
        //commentはnullを許可する
        if (comment != null && comment.length() > 20) {
            callback.onError(CalrinexError.InvalidAPIParameter, "invalid comment");
            return;
        }
        
        getApiAccessor().asyncAddCommentToLastScore(null, comment, callback);
    }

    /**
     * Same 20-character comment limit as the stage-less form, plus stage validation before the
     * request.
     */
    public static void asyncAddCommentToLastScore(String stage, String comment, SimpleCalrinexCallback callback) {
        
        if (!checkReachability(callback)) {
            return;
        }
        
        if (!validateStage(stage, callback)) {
            return;
        }
        
        //commentはnullを許可する
        if (comment != null && comment.length() > 20) {
            callback.onError(CalrinexError.InvalidAPIParameter, "invalid comment");
            return;
        }
        
        getApiAccessor().asyncAddCommentToLastScore(stage, comment, callback);
    }

    /**
     * The score is merged with any stored unsent score before the reachability check, so it is
     * saved locally even when the network is down.
     */
    public static void asyncSendScore(int score, String comment, OnSendScoreCallback callback) {
        
        int replacedScore = replaceUnsentScore(score, null);
        
        if (!checkReachability(callback)) {
            return;
        }
        
        getApiAccessor().asyncSendScore(replacedScore, comment, callback);
    }

    /**
     * The stage is validated first, so an invalid stage never reaches local storage. The rest
     * matches asyncSendScore.
     */
    public static void asyncSendScoreWithStage(int score, String stage, String comment, OnSendScoreCallback callback) {

        if (!validateStage(stage, callback)) {
            return;
        }

        int replacedScore = replaceUnsentScore(score, stage);
        
        if (!checkReachability(callback)) {
            return;
        }
        
        getApiAccessor().asyncSendScoreWithStage(replacedScore, stage, comment, callback);
    }
    
    /**
     * The stored value is encrypted text holding "score" or "score,stage". The stored score wins
     * only when it is higher and the stage matches, with two nulls counting as a match. The result
     * is always written back, replacing whatever was stored. For example, stored "120,s1" with a
     * call (100, "s1") returns 120; a call (100, "s2") returns 100 and overwrites the stored value
     * with "100,s2".
     */
    private static int replaceUnsentScore(int score, String stage) {
        
        //未送信のスコアがあったらそっちを採用
        String encoded = getLocalDB().getUnSentScore();
        if (encoded != null && encoded.length() > 0) {
            String decoded = AESCipher.decrypt("", encoded);
            String[] es = decoded.split(",");
            if (es.length > 0) {
                
                String storedStage = null;
                if (es.length > 1) {
                    storedStage = es[1];
                }
                
                // Integer.parseInt throws NumberFormatException when the first field is not a
                // number, and nothing in this method catches it.
                int unsentScore = Integer.parseInt(es[0]);
                if (unsentScore > score && (stage == null ? storedStage == null : stage.equals(storedStage))) {
                    score = unsentScore;
                }
            } else {
                Log.d(TAG, "corrupt score");
            }
        } else {
            Log.d(TAG, "no unsent score");
        }
        
        // A stage-less score is saved as the number alone, so a later call with a stage sees
        // storedStage as null and does not match it.
        String toSave = stage == null ? String.valueOf(score) : score + "," + stage;
        getLocalDB().setUnSentScore(AESCipher.encrypt("", toSave));
        
        return score;
    }
    
    public static boolean isLoggedinMember() {
        return getApiAccessor().isLoggedinMember();
    }
    
    public static String getCalrinexId() {
        return getApiAccessor().getCalrinexId();
    }
    
    public static boolean hasRegistered() {
        return getLocalDB().hasRegistered();
    }
    
    /**
     * Returns false before initialize instead of throwing. It then needs an active Facebook
     * session and the LocalDB flag, in that order.
     */
    public static boolean hasBindedFacebook() {
        if (!hasInitialized()) {
            return false;
        }
        if (!isFacebookSessionActive()) {
            return false;
        }
        return getLocalDB().hasBindedFacebook();
    }
    
    /**
     * Twitter counterpart of hasBindedFacebook: false before initialize, then the session check,
     * then the LocalDB flag.
     */
    public static boolean hasBindedTwitter() {
        if (!hasInitialized()) {
            return false;
        }
        if (!isTwitterSessionActive()) {
            return false;
        }
        return getLocalDB().hasBindedTwitter();
    }
    
    public static boolean hasBindedPhoneNumber() {
        return getLocalDB().hasBindedPhoneNumber();
    }
    
    public static boolean hasInitialized() {
        return instance != null;
    }
    
    public static List<Friend> getFriendsCached() {
        return getApiAccessor().getFriendsCached();
    }
    
    public static List<RankingItem> getRankingCached() {
        return getApiAccessor().getRankingCached();
    }
    
    public static void asyncFetchRelatedItems(OnFetchRelatedItemsCallback callback) {
        
        if (!checkReachability(callback)) {
            return;
        }
        
        getApiAccessor().asyncFetchRelatedItems(callback);
    }
    
    public static void asyncUpdateDisplayName(String displayName, SimpleCalrinexCallback callback) {
        
        if (!checkReachability(callback)) {
            return;
        }
        
        getApiAccessor().asyncUpdateDisplayName(displayName, callback);
    }
    
    public static void asyncFetchDisplayName(String calrinexId, OnFetchDisplayNameCallback callback) {
        
        if (!checkReachability(callback)) {
            return;
        }
        
        getApiAccessor().asyncFetchDisplayName(calrinexId, callback);
    }

    /**
     * The null check runs before the reachability check, so a missing icon is reported even
     * offline.
     */
    public static void asyncUpdateIcon(Bitmap icon, SimpleCalrinexCallback callback) {
        
        if (icon == null) {
            callback.onError(CalrinexError.InvalidAPIParameter, "empty icon");
            return;
        }
        
        if (!checkReachability(callback)) {
            return;
        }
        
        getApiAccessor().asyncUpdateIcon(icon, callback);
    }

    public static void asyncFetchIcon(String calrinexId, OnFetchImageCallback callback) {
        
        if (calrinexId == null) {
            callback.onError(CalrinexError.InvalidAPIParameter, "empty id");
            return;
        }
        
        if (!checkReachability(callback)) {
            return;
        }
        
        getApiAccessor().asyncFetchIcon(calrinexId, callback);
    }
    
    public static void asyncFetchAppBanner(String appId, OnFetchImageCallback callback) {
        asyncFetchAppBanner(appId, "landscape", callback);
    }
    
    /**
     * Aspect must be exactly "portrait" or "landscape"; the shorter overload passes "landscape".
     * The error text says "empty aspect" for any other value too.
     */
    public static void asyncFetchAppBanner(String appId, String aspect, OnFetchImageCallback callback) {
        
        if (appId == null) {
            callback.onError(CalrinexError.InvalidAPIParameter, "empty id");
            return;
        }
        
        if (aspect == null || (!"portrait".equals(aspect) && !"landscape".equals(aspect))) {
            callback.onError(CalrinexError.InvalidAPIParameter, "empty aspect");
            return;
        }
        
        if (!checkReachability(callback)) {
            return;
        }
        
        getApiAccessor().asyncFetchAppBanner(appId, aspect, callback);
    }

    public static void asyncFetchBanner(String url, OnFetchImageCallback callback) {
        
        if (url == null) {
            callback.onError(CalrinexError.InvalidAPIParameter, "empty url");
            return;
        }
        
        if (!checkReachability(callback)) {
            return;
        }
        
        getApiAccessor().asyncFetchBanner(url, callback);
    }

    public static void asyncFetchAllIcons(List<String> idList, OnFetchAllIconsCallback callback) {
        
        if (!checkReachability(callback)) {
            return;
        }
        
        getApiAccessor().asyncFetchAllIcons(idList, callback);
    }

    /**
     * All checks run before the reachability check. The category is 1 to 16 ASCII letters or
     * digits with no '/', unlike a stage. A non-null message may have up to 1000 characters and a
     * note up to 100. The receiver id is not checked here.
     */
    public static void asyncSendPresent(String receiverCalrinexId, String category, String message, String note, SimpleCalrinexCallback callback) {
        
        if (category == null || category.length() < 1 || category.length() > 16) {
            callback.onError(CalrinexError.InvalidAPIParameter, "invalid category");
            return;
        }

        if (!category.matches("^[0-9a-zA-Z]+$")) {
            callback.onError(CalrinexError.InvalidAPIParameter, "invalid category");
            return;
        }
        
        if (message != null && message.length() > 1000) {
            callback.onError(CalrinexError.InvalidAPIParameter, "invalid content");
            return;            
        }
        
        if (note != null && note.length() > 100) {
            callback.onError(CalrinexError.InvalidAPIParameter, "invalid content");
            return;            
        }
        
        if (!checkReachability(callback)) {
            return;
        }
        
        getApiAccessor().asyncSendPresent(receiverCalrinexId, category, message, note, callback);
    }

    public static void asyncReceievePresent(String id, SimpleCalrinexCallback callback) {
        
        if (!checkReachability(callback)) {
            return;
        }
        
        getApiAccessor().asyncReceivePresent(id, callback);
    }

    public static void asyncDeletePresent(String id, SimpleCalrinexCallback callback) {
        
        if (!checkReachability(callback)) {
            return;
        }
        
        getApiAccessor().asyncDeletePresent(id, callback);
    }

    public static void asyncRestorePresents(SimpleCalrinexCallback callback) {
        
        if (!checkReachability(callback)) {
            return;
        }
        
        getApiAccessor().asyncRestorePresents(callback);
    }

    public static void asyncFetchPresents(OnFetchPresentsCallback callback) {
        
        if (!checkReachability(callback)) {
            return;
        }
        
        getApiAccessor().asyncFetchPresents(callback);
    }
    
    public static void asyncSendUserData(String key, String value, SimpleCalrinexCallback callback) {
        
        if (!checkReachability(callback)) {
            return;
        }
        
        getApiAccessor().asyncSendUserData(key, value, callback);
    }
    
    public static void asyncRecieveUserData(String key, OnFetchUserDataCallback callback) {
        
        if (!checkReachability(callback)) {
            return;
        }
        
        getApiAccessor().asyncRecieveUserData(key, callback);
    }
    
    public static Date getTime() {
        return new Date();
    }
    
    /**
     * Package-private factory used by the constructor. useMock chooses the accessor, and
     * initialize receives the context and game credentials before the accessor is returned.
     */
    static APIAccessor factoryAPIAccessor(Context context, String gameKey, String gameToken, boolean useMock) {
        new HttpAPIAccessor();
        APIAccessor api;
        if (useMock) {
            api = new MockAPIAccessor();
        } else {
            api = new HttpAPIAccessor();
        }
        api.initialize(context, gameKey, gameToken);
        return api;
    }
    
    /**
     * Throws IllegalStateException before initialize, through getInstance.
     */
    static APIAccessor getApiAccessor() {
        return getInstance().api;
    }
    
    static LocalDB getLocalDB() {
        return getInstance().localDB;
    }
    
    /**
     * Instance methods, unlike the rest of the API, so callers need the instance field to reach
     * them.
     */
    public boolean shouldLockApi() {
        return shouldLockApi;
    }
    
    public void setShouldLockApi() {
        shouldLockApi = true;
    }
    
    /**
     * Delegates to the accessor without a reachability check, like the other synchronous getters.
     */
    public static String getInviteCode() {
        return getApiAccessor().getInviteCode();
    }
    
    public static void asyncRegisterInviteCode(String inviteCode, SimpleCalrinexCallback callback) {
        
        if (!checkReachability(callback)) {
            return;
        }
        
        getApiAccessor().asyncRegisterInviteCode(inviteCode, callback);
    }
    
    /**
     * The V2 invite-code calls all follow the same pattern: reachability check, then a direct
     * forward to the accessor.
     */
    public static void asyncInviteCodeV2GetData(OnFetchInviteCodeV2GetDataCallback callback) {
        
        if (!checkReachability(callback)) {
            return;
        }
        
        getApiAccessor().asyncInviteCodeV2GetData(callback);
    }

    public static void asyncInviteCodeV2Input(String inviteCode, SimpleCalrinexCallback callback) {
        
        if (!checkReachability(callback)) {
            return;
        }
        
        getApiAccessor().asyncInviteCodeV2Input(inviteCode, callback);
    }
    
    public static void asyncInviteCodeV2GetCode(OnFetchInviteCodeV2GetCodeCallback callback) {
        
        if (!checkReachability(callback)) {
            return;
        }
        
        getApiAccessor().asyncInviteCodeV2GetCode(callback);
    }
    
    public static void asyncInviteCodeV2TakeReward(String inviteCode, SimpleCalrinexCallback callback) {
        
        if (!checkReachability(callback)) {
            return;
        }
        
        getApiAccessor().asyncInviteCodeV2TakeReward(inviteCode, callback);
    }
    
    public static void asyncUpdateUserAccessPage(String pageName, SimpleCalrinexCallback callback) {
        
        if (!checkReachability(callback)) {
            return;
        }
        
        getApiAccessor().asyncUpdateUserAccessPage(pageName, callback);
    }
        
    /**
     * Clears the flag that setShouldLockApi sets.
     */
    public void unlockAPI() {
        shouldLockApi = false;
    }
    
    /**
     * Returns true when any network reported as TYPE_MOBILE is available, whether or not it is the
     * active connection. A device on Wi-Fi with mobile data available therefore passes.
     */
    private static boolean isConnectedWith3G() {
        
        Context context = Calrinex.getInstance().context;
        
        ConnectivityManager connectivityManager
                = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] allNetworkInfo = connectivityManager.getAllNetworkInfo();
        for(NetworkInfo n: allNetworkInfo) {
            if (n.getType() == ConnectivityManager.TYPE_MOBILE) {
                if(n.isAvailable()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A null active network is reported as NetworkFlightMode, and one that is present but
     * unavailable as NetworkUnAvailable. Both report to the callback and return false so that the
     * caller simply returns. It goes through getInstance, so it throws before initialize.
     */
    private static boolean checkReachability(CalrinexCallback callback) {

        Context context = Calrinex.getInstance().context;
        ConnectivityManager connectivityManager
                = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            callback.onError(CalrinexError.NetworkFlightMode, "");
            return false;
        }
        if (!networkInfo.isAvailable()) {
            callback.onError(CalrinexError.NetworkUnAvailable, "");
            return false;
        }
        return true;
    }

    
    /**
     * The host Activity must forward its onActivityResult here for the Facebook login flow to
     * finish; before initialize it only logs.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Calrinex.hasInitialized() && Calrinex.getInstance().facebook != null) {
            Calrinex.getInstance().facebook.onActivityResult(requestCode, resultCode, data);
        }
        Log.d("Calrinex", "Calrinex.onActivityResult");
    }

    /**
     * Extras are stored before the initialization check, so notification parameters are kept even
     * when no instance exists. intent.getExtras may be null, which setNotificationParameters
     * handles.
     */
    public static void onNewIntent(Intent intent) {
        setNotificationParameters(intent.getExtras());

        if (Calrinex.hasInitialized() && Calrinex.getInstance().twitter != null) {
            Calrinex.getInstance().twitter.onNewIntent(intent);
        }
        Log.d("Calrinex", "Calrinex.onNewIntent");
    }
    
    /**
     * Delivers only when an instance and a callback both exist. Parameters are stored first, and
     * the callback runs on the UI thread with the static map read when the Runnable executes.
     */
    static void onReceivedNotification(final String message, Bundle extras) {
        Log.d("Calrinex", "onReceivedNotification:" + message);
        if (Calrinex.hasInitialized()) {
            final OnReceiveNotificationCallback callback = Calrinex.getInstance().notificationCallback;
            if (callback == null) {
                return;
            }
            setNotificationParameters(extras);
            Calrinex.getInstance().context.runOnUiThread(new Runnable() {
                @Override public void run() {
                    callback.onReceive(message, notificationParameters);
                }
            });
        }
    }
    
    /**
     * Clears the instance's references and the static instance, so a later initialize call passes
     * the duplicate check.
     */
    public static void onDestroy() {
        if (Calrinex.instance != null) {
            instance.api = null;
            instance.context = null;
            instance.facebook = null;
            instance.localDB = null;
        }
        Calrinex.instance = null;
    }
    
    /**
     * Requires initialize first; replaces any earlier callback.
     */
    public static void setOnReceivedNotificationCallback(OnReceiveNotificationCallback callback) {
        Calrinex.getInstance().notificationCallback = callback;
    }
    
    /**
     * Any non-null bundle replaces the map with a new one, even when the "notification" flag is
     * false. In that case the map stays empty. Only the five known keys are copied, and only when
     * they are present.
     */
    static void setNotificationParameters(Bundle extra) {
        if (extra == null) {
            Log.d("Calrinex", "empty bundle");
            return;
        }

        boolean calrinexNotification = extra.getBoolean("notification");
        Log.d("Calrinex", "bundle category:" + extra.getString("category"));
        notificationParameters = new HashMap<String, String>();
        if (calrinexNotification) {
            String category = extra.getString("category");
            if (category != null) {
                notificationParameters.put("category", category);
            }
            String userId = extra.getString("userId");
            if (userId != null) {
                notificationParameters.put("userId", userId);
            }
            String stage = extra.getString("stage");
            if (stage != null) {
                notificationParameters.put("stage", stage);
            }
            String present = extra.getString("present");
            if (present != null) {
                notificationParameters.put("present", present);
            }
            String message = extra.getString("message");
            if (message != null) {
                notificationParameters.put("message", message);
            }
        }
    }
    
    /**
     * Returns a new empty map when nothing is stored, so callers never get null.
     */
    public static Map<String, String> getNotificationParameters() {
        Map<String, String> temp = notificationParameters;
        if (temp == null) {
            Log.d("Calrinex", "empty parameters");
            return new HashMap<String, String>();
        }
        Log.d("Calrinex", temp.toString());
        notificationParameters = null;   //この値はただ一度しか取り出すことはできない
        return temp;
    }

    public static void addAlarm(String message, Date date) {
        AlarmReciever.addAlarmWithMessage(getInstance().context, date, message);
    }
    
    /**
     * The PendingIntent is rebuilt with the same action, type, component and request code 0 so
     * that AlarmManager.cancel matches the scheduled one; extras play no part in that match. The
     * receiver's in-process timer is then cancelled too.
     */
    public static void clearAlarm() {
        AlarmManager alarmManager = (AlarmManager)getInstance().context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(getInstance().context, AlarmReciever.class);
        intent.setAction("alarm");
        intent.setType("default");
        intent.putExtra("alarmType", "default");
        PendingIntent sender = PendingIntent.getBroadcast(getInstance().context, 0, intent, 0);
        alarmManager.cancel(sender);
        AlarmReciever.cancelTimer();
    }
    
    /**
     * Runs the Facebook login with the caller's callback and stores no Uci; the bind, login and
     * register methods add that step.
     */
    public static void activateFacebookSession(OnFacebookLoginCallback callback) {
        getInstance().facebook.login(callback);
    }
    
    public static boolean isFacebookSessionActive() {
        return getInstance().facebook.isFacebookSessionActive();
    }
    
    public static boolean isTwitterSessionActive() {
        return getInstance().twitter.isSessionActive();
    }
    
    public static String getIconCacheFilePath(String calrinexId) {
        return getApiAccessor().getIconCacheFilePath(calrinexId);
    }
    
    /**
     * Generates a random UUID on first use, or when the stored value is empty, and persists it.
     * Later calls return the same id, which keeps the device Uci stable across launches.
     */
    static String getDeviceId() {
        Log.d("Calrinex", "getDeviceId");
        
        String guid = getLocalDB().getDeviceId();
        if (guid == null || guid.length() == 0) {
            guid = UUID.randomUUID().toString();

            Log.d("Calrinex", "did from generated:" + guid);
            getLocalDB().setDeviceId(guid);
            Log.d("Calrinex", "did saved");
        } else {
            Log.d("Calrinex", "did from cache");
        }
        return guid;
    }
    
    /**
     * Only a null stored value triggers generation. The new password is the Hash.encode result for
     * the decimal text of a SecureRandom int, and it is persisted so that register and login send
     * the same value.
     */
    static String getDevicePassword() {
        Log.d("Calrinex", "getDevicePassword");
        
        String guidPass = getLocalDB().getDevicePassword();
        if (guidPass == null) {
            SecureRandom random = new SecureRandom();
            guidPass = Hash.encode("" + random.nextInt());
            Log.d("Calrinex", "p generated");
            getLocalDB().setDevicePassword(guidPass);
            Log.d("Calrinex", "p saved");
        } else {
            Log.d("Calrinex", "p from cache");
        }
        
        return guidPass;
    }
    
    /**
     * Forwards to the Facebook accessor; the Twitter and friend-name or picture helpers below do
     * the same for their accessor.
     */
    static String getFacebookSelfId() {
        return getInstance().facebook.getSelfId();
    }
    
    static String getTwitterSelfId() {
        return getInstance().twitter.getSelfId();
    }
    
    static String getFacebookFriendName(Uci uci) {
        return getInstance().facebook.getFriendName(uci);
    }
    
    static String getTwitterFriendName(Uci uci) {
        return getInstance().twitter.getFriendName(uci);
    }
    
    static String getFacebookFriendPictureUrl(Uci uci) {
        return getInstance().facebook.getPictureUrl(uci);
    }
    
    static String getTwitterFriendPictureUrl(Uci uci) {
        return getInstance().twitter.getPictureUrl(uci);
    }
    
    /**
     * Package-private access to the host Activity for code outside this class; it throws before
     * initialize.
     */
    static Context getCurrentContext() {
        return getInstance().context;
    }
    
}
