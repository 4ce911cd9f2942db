package com.naef.jnlua;

/**
 * Stand-in for jnlua's Lua value types (see LuaState).
 */
public enum LuaType {
    /**
     * No LIGHTUSERDATA or THREAD here, unlike jnlua's enum.
     */
    NIL, BOOLEAN, NUMBER, STRING, TABLE, FUNCTION, USERDATA
}
