package com.ansca.corona;

/**
 * Stand-in for the Corona engine: work to run on the runtime's thread (see
 * CoronaRuntimeTaskDispatcher).
 */
public interface CoronaRuntimeTask {
    void executeUsing(CoronaRuntime runtime);
}
