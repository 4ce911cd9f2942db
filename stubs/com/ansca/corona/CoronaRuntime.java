package com.ansca.corona;

import com.naef.jnlua.LuaState;

/**
 * Stand-in for the Corona engine's runtime (see CoronaActivity): it owns the Lua state of the
 * game's scenes.
 */
public class CoronaRuntime {
    private final LuaState luaState = new LuaState();

    CoronaRuntime() {
    }

    public LuaState getLuaState() {
        return luaState;
    }
}
