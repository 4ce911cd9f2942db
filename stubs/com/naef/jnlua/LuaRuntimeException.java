package com.naef.jnlua;

/**
 * Stand-in for jnlua: a Lua error, such as a bad argument or a call of a value that is no function.
 */
public class LuaRuntimeException extends RuntimeException {
    public LuaRuntimeException(String message) {
        super(message);
    }
}
