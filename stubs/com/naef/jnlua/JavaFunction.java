package com.naef.jnlua;

/**
 * Stand-in for jnlua (the Lua binding of the Corona engine, not rebuilt here): a function written
 * in Java that Lua can call. It takes its arguments from the LuaState's stack and answers how many
 * results it left on top of it.
 */
public interface JavaFunction {
    int invoke(LuaState luaState);
}
