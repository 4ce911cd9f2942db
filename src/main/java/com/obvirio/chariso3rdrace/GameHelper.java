package com.obvirio.chariso3rdrace;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Play Games sign-in for GameServicePlugin: keeps the activity and the requested clients
 * (GameServicePlugin.CLIENT_*), builds the Play Games client once and tells the listener how
 * signing in went.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = "GameHelper";

    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    private final Activity activity;
    private final int requestedClients;
    /**
     * Stays off until enableDebugLog(true). The flag only affects the debugLog output.
     */
    private boolean debugLog = false;
    private GoogleApiClient client;
    private GameHelperListener listener;

    public GameHelper(Activity activity, int clientsToUse) {
        this.activity = activity;
        this.requestedClients = clientsToUse;
    }

    public void enableDebugLog(boolean enabled) {
        debugLog = enabled;
    }

    /** Builds the client on the first call; later calls only take the listener. */
    public void setup(GameHelperListener listener) {
        this.listener = listener;
        // Only the first call builds the client, so a repeated setup keeps the existing client and
        // its connection and just swaps the listener.
        if (client == null) {
            debugLog("setup: clients " + requestedClients);
            client = new GoogleApiClient.Builder(activity, this, this).build();
        }
    }

    /** Connects, which signs in the player; the listener is told the outcome. */
    public void onStart(Activity activity) {
        debugLog("onStart");
        // Throws IllegalStateException if setup has not run yet.
        getApiClient().connect();
    }

    public boolean isSignedIn() {
        // Answers false before setup instead of throwing, unlike getApiClient.
        return client != null && client.isConnected();
    }

    public GoogleApiClient getApiClient() {
        if (client == null) {
            throw new IllegalStateException("No GoogleApiClient. Did you call setup()?");
        }
        return client;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        debugLog("signed in");
        // A result that arrives before any listener is set is only logged.
        if (listener != null) {
            listener.onSignInSucceeded();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        debugLog("sign-in failed: " + result.getErrorCode());
        if (listener != null) {
            listener.onSignInFailed();
        }
    }

    private void debugLog(String message) {
        if (debugLog) {
            Log.d(TAG, message);
        }
    }
}
