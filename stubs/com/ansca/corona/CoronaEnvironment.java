package com.ansca.corona;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Corona engine's environment (see CoronaActivity): the running activity and
 * runtime, and the listeners of the runtime's life.
 */
public final class CoronaEnvironment {
    static CoronaActivity activity;
    static CoronaRuntime runtime;
    private static final List<CoronaRuntimeListener> listeners = new ArrayList<CoronaRuntimeListener>();

    private CoronaEnvironment() {
    }

    public static CoronaActivity getCoronaActivity() {
        return activity;
    }

    public static void addRuntimeListener(CoronaRuntimeListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    static void clearRuntimeListeners() {
        synchronized (listeners) {
            listeners.clear();
        }
    }

    static List<CoronaRuntimeListener> listeners() {
        synchronized (listeners) {
            return new ArrayList<CoronaRuntimeListener>(listeners);
        }
    }
}
