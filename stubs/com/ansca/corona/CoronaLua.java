package com.ansca.corona;

import com.naef.jnlua.LuaState;

/**
 * Stand-in for the Corona engine's Lua helpers (see CoronaActivity).
 */
public final class CoronaLua {
    public static final int REFNIL = -1;

    private CoronaLua() {
    }

    /** Releases a registry reference; REFNIL holds nothing. */
    public static void deleteRef(LuaState luaState, int ref) {
        if (ref != REFNIL) {
            luaState.unref(LuaState.REGISTRYINDEX, ref);
        }
    }
}
