package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the Corona engine's activity, the host of the game's scenes (the engine is not
 * rebuilt): while it lives, CoronaEnvironment answers it and its runtime. The runtime's listeners
 * are told onLoaded and onStarted as it is created, onSuspended and onResumed as it pauses and
 * resumes, and onExiting as it is destroyed, after which they are dropped. The scenes' Lua is the
 * host's part; an example or test plays it on the runtime's Lua state.
 */
public class CoronaActivity extends Activity {
    private CoronaRuntime runtime;
    private boolean suspended;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        runtime = new CoronaRuntime();
        CoronaEnvironment.activity = this;
        CoronaEnvironment.runtime = runtime;
        for (CoronaRuntimeListener listener : CoronaEnvironment.listeners()) {
            listener.onLoaded(runtime);
        }
        for (CoronaRuntimeListener listener : CoronaEnvironment.listeners()) {
            listener.onStarted(runtime);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (suspended) {
            suspended = false;
            for (CoronaRuntimeListener listener : CoronaEnvironment.listeners()) {
                listener.onResumed(runtime);
            }
        }
    }

    @Override
    protected void onPause() {
        suspended = true;
        for (CoronaRuntimeListener listener : CoronaEnvironment.listeners()) {
            listener.onSuspended(runtime);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        for (CoronaRuntimeListener listener : CoronaEnvironment.listeners()) {
            listener.onExiting(runtime);
        }
        if (CoronaEnvironment.activity == this) {
            CoronaEnvironment.activity = null;
            CoronaEnvironment.runtime = null;
            CoronaEnvironment.clearRuntimeListeners();
        }
        super.onDestroy();
    }

    /** The runtime of the game's scenes. */
    public CoronaRuntime getRuntime() {
        return runtime;
    }
}
