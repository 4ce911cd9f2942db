package com.naef.jnlua;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for jnlua's LuaState (the Corona engine is not rebuilt here): a small Lua value stack
 * holding Java values. nil is null, strings are Strings, numbers are Numbers, tables are Maps and
 * functions are JavaFunctions. Calling a function gives it a frame of its own, in which index 1 is
 * its first argument; negative indices count from the top. The registry keeps values under the
 * references that ref hands out.
 */
public class LuaState {
    public static final int REGISTRYINDEX = -10000;
    private static final int REFNIL = -1;

    private final List<Object> stack = new ArrayList<Object>();
    private final Map<Integer, Object> registry = new HashMap<Integer, Object>();
    private int base;
    private int nextRef = 1;

    public synchronized int getTop() {
        return stack.size() - base;
    }

    public synchronized void pushValue(int index) {
        stack.add(value(index));
    }

    public synchronized void pushString(String s) {
        stack.add(s);
    }

    public synchronized void pushJavaFunction(JavaFunction function) {
        stack.add(function);
    }

    public synchronized void pop(int count) {
        for (int i = 0; i < count; i++) {
            stack.remove(stack.size() - 1);
        }
    }

    /** Pushes table[key] of the table at the index. */
    public synchronized void getField(int index, String key) {
        Object table = value(index);
        if (!(table instanceof Map)) {
            throw new LuaRuntimeException("attempt to index a " + type(table).name().toLowerCase() + " value");
        }
        stack.add(((Map<?, ?>) table).get(key));
    }

    public synchronized String toString(int index) {
        Object value = value(index);
        return value instanceof String || value instanceof Number ? value.toString() : null;
    }

    public synchronized void checkType(int index, LuaType type) {
        LuaType actual = type(value(index));
        if (actual != type) {
            throw new LuaRuntimeException("bad argument #" + index + " (" + type.name().toLowerCase() + " expected, got "
                    + actual.name().toLowerCase() + ")");
        }
    }

    public synchronized String checkString(int index) {
        String s = toString(index);
        if (s == null) {
            throw new LuaRuntimeException("bad argument #" + index + " (string expected, got "
                    + type(value(index)).name().toLowerCase() + ")");
        }
        return s;
    }

    /** Makes the module's table of the functions, under their names, and pushes it. */
    public synchronized void register(String moduleName, NamedJavaFunction[] functions) {
        // Only pushes the table; real jnlua also sets it as a global and in package.loaded.
        Map<Object, Object> module = new LinkedHashMap<Object, Object>();
        for (NamedJavaFunction function : functions) {
            module.put(function.getName(), function);
        }
        stack.add(module);
    }

    /**
     * Calls the function below the nargs arguments on top, in a frame of its own; the function and
     * its arguments are replaced by nresults of its results (-1 for all of them).
     */
    public void call(int nargs, int nresults) {
        Object function;
        int callerBase;
        int frame;
        synchronized (this) {
            frame = stack.size() - nargs;
            function = stack.get(frame - 1);
            if (!(function instanceof JavaFunction)) {
                throw new LuaRuntimeException("attempt to call a " + type(function).name().toLowerCase() + " value");
            }
            callerBase = base;
            base = frame;
        }
        int returned;
        try {
            returned = ((JavaFunction) function).invoke(this);
        } finally {
            synchronized (this) {
                base = callerBase;
            }
        }
        synchronized (this) {
            List<Object> results = new ArrayList<Object>(stack.subList(stack.size() - returned, stack.size()));
            while (stack.size() > frame - 1) {
                stack.remove(stack.size() - 1);
            }
            for (int i = 0; nresults < 0 ? i < results.size() : i < nresults; i++) {
                stack.add(i < results.size() ? results.get(i) : null);
            }
        }
    }

    /** Pops the top value into the registry and answers its reference (-1 for nil). */
    public synchronized int ref(int index) {
        checkRegistry(index);
        Object value = stack.remove(stack.size() - 1);
        if (value == null) {
            return REFNIL;
        }
        registry.put(nextRef, value);
        return nextRef++;
    }

    public synchronized void rawGet(int index, int key) {
        checkRegistry(index);
        stack.add(registry.get(key));
    }

    public synchronized void unref(int index, int reference) {
        checkRegistry(index);
        registry.remove(reference);
    }

    private static void checkRegistry(int index) {
        // Real jnlua keeps references in any table; this stub accepts only the registry.
        if (index != REGISTRYINDEX) {
            throw new UnsupportedOperationException("only the registry is supported");
        }
    }

    private Object value(int index) {
        int position = index > 0 ? base + index - 1 : stack.size() + index;
        if (index > 0 && position >= stack.size()) {
            return null;
        }
        if (index == 0 || position < base) {
            throw new LuaRuntimeException("illegal index " + index);
        }
        return stack.get(position);
    }

    private static LuaType type(Object value) {
        if (value == null) {
            return LuaType.NIL;
        } else if (value instanceof Boolean) {
            return LuaType.BOOLEAN;
        } else if (value instanceof Number) {
            return LuaType.NUMBER;
        } else if (value instanceof String) {
            return LuaType.STRING;
        } else if (value instanceof Map) {
            return LuaType.TABLE;
        } else if (value instanceof JavaFunction) {
            return LuaType.FUNCTION;
        }
        return LuaType.USERDATA;
    }
}
