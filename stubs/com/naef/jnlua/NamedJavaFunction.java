package com.naef.jnlua;

/**
 * Stand-in for jnlua: a Java function with the name that LuaState.register gives it in a module.
 */
public interface NamedJavaFunction extends JavaFunction {
    String getName();
}
