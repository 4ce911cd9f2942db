package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

import com.naef.jnlua.LuaState;

/**
 * Stand-in for the Corona engine's task dispatcher (see CoronaActivity): send queues the task on
 * the runtime's thread, the main one here, so that it runs after the current Lua call returned,
 * with the runtime that owns the given Lua state.
 */
public class CoronaRuntimeTaskDispatcher {
    private final LuaState luaState;

    public CoronaRuntimeTaskDispatcher(LuaState luaState) {
        this.luaState = luaState;
    }

    /** False when that runtime has exited. */
    public boolean send(final CoronaRuntimeTask task) {
        final CoronaRuntime runtime = CoronaEnvironment.runtime;
        if (runtime == null || runtime.getLuaState() != luaState) {
            return false;
        }
        return new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (CoronaEnvironment.runtime == runtime) {
                    task.executeUsing(runtime);
                }
            }
        });
    }
}
