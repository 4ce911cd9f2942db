package com.obvirio.chariso3rdrace.analytics;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;
import com.naef.jnlua.NamedJavaFunction;

public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
    
    /**
     * Written by eventeasytracker; each call hands its value on to its own queued task. A bad title
     * reuses the last one.
     */
    private String EVENT_TITLE = "";

    /**
     * Written by screeneasytracker, and handed on as EVENT_TITLE is.
     */
    private String SCREEN_NAME = "";

    private int fListener = CoronaLua.REFNIL;
    /**
     * Registers this plugin as a listener for Corona runtime events.
     */
    public LuaLoader() {

        // Set up this plugin to listen for Corona runtime events to be received by methods
        // onLoaded(), onStarted(), onSuspended(), onResumed(), and onExiting().
        CoronaEnvironment.addRuntimeListener(this);
    }
    
    /**
     * Called when this plugin is being loaded via the Lua require() function.
     * Registers the plugin's Lua functions under the library name passed in.
     */
    @Override
    public int invoke(LuaState L) {
        NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
            new EventEasyTrackerWrapper(),new ScreenEasyTrackerWrapper()
        };
        // The library name is the first argument passed to require(); both functions are
        // registered under it.
        String libName = L.toString( 1 );
        L.register(libName, luaFunctions);
        // Returns the library table that register() leaves on the stack.
        return 1;
    }

    /**
     * helper function for callback to lua
     *
     * @param luaState lua State
     * @param message  lua msg
     */
    private static void callCoronaFunc(LuaState luaState, String message) {
        // Calls the function on top of the stack with two arguments, a fixed tag and the message,
        // and discards any results.
        luaState.pushString("RecieveAdMessage");
        luaState.pushString(message);
        luaState.call(2, 0);
    }

    // This method is called when the Corona runtime has been created and is ready to be used.
    @Override
    public void onLoaded(CoronaRuntime runtime) {
    }
    
    // This method is called when the Corona runtime has started to run.
    @Override
    public void onStarted(CoronaRuntime runtime) {
    }

    // This method is called when the Corona runtime has been suspended.
    @Override
    public void onSuspended(CoronaRuntime runtime) {
    }

    // This method is called when the Corona runtime has been resumed.
    @Override
    public void onResumed(CoronaRuntime runtime) {
    }
    
    // This method is called when the Corona runtime is being terminated.
    @Override
    public void onExiting(CoronaRuntime runtime) {
        // Remove the Lua listener reference.
        CoronaLua.deleteRef(runtime.getLuaState(), fListener);
        // Resets the field so that a second exit cannot delete the same reference twice.
        fListener = CoronaLua.REFNIL;
    }
    
    /**
     * Lua function that sends a screen view to analytics.
     */
    @SuppressWarnings("unused")
    private class ScreenEasyTrackerWrapper implements NamedJavaFunction {

        @Override
        public String getName() {
            return "screeneasytracker";
        }

        @Override
        public int invoke(final LuaState L) {
            try {
                // A callback function must be the first argument. Without one, nothing is queued
                // and nothing is sent.
                L.checkType(1, LuaType.FUNCTION);
            } catch (Exception ex) {
                ex.printStackTrace();
                return 0;
            }
            try {
                // A missing or non-string second argument is only logged. The call still goes
                // ahead using whatever name was stored last, which starts out empty.
                SCREEN_NAME = L.checkString(2);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            final String screenName = SCREEN_NAME;
            L.pushValue(1);
            // Takes a registry reference to the callback copied to the stack top, so the function
            // outlives this call and can be fetched later on the runtime thread.
            final int luaFunctionReferenceKey = L.ref(LuaState.REGISTRYINDEX);
            final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher( L );
            // Hops to the UI thread only to build the task there; the dispatcher then runs it on
            // the Corona runtime thread, where the Lua state may be used.
            CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                CoronaRuntimeTask task = new CoronaRuntimeTask() {

                    @Override
                    public void executeUsing(CoronaRuntime runtime) {
                        try {
                            LuaState luaState = runtime.getLuaState();
                            System.out.println("luaTableStackIndex 4= " + luaState.getTop());
                            System.out.println("ScreenEasyTrackerWrapper ");
                            // Pushes the stored callback onto the stack, then frees its registry
                            // slot, so each reference is used exactly once and is never looked up
                            // again after this line.
                            luaState.rawGet(LuaState.REGISTRYINDEX , luaFunctionReferenceKey);
                            luaState.unref(LuaState.REGISTRYINDEX , luaFunctionReferenceKey);
                            CoronaActivity _context = CoronaEnvironment.getCoronaActivity();
                            EasyTracker easyTracker = EasyTracker.getInstance(_context);
                            easyTracker.set(Fields.SCREEN_NAME, screenName);
                            easyTracker.send(MapBuilder.createAppView().build());
                            callCoronaFunc(luaState, "EventEasyTrack");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                };
                // Queues the task for the runtime thread, so the callback fires after this Lua
                // call has already returned 0.
                dispatcher.send( task );
                }
            });
            return 0;
        }
    }
    
     /**
     * Lua function that sends an event to analytics.
     */
    @SuppressWarnings("unused")
    private class EventEasyTrackerWrapper implements NamedJavaFunction {

        @Override
        public String getName() {
            return "eventeasytracker";
        }

        @Override
        public int invoke(final LuaState L) {
            try {
                L.checkType(1, LuaType.FUNCTION);
            } catch (Exception ex) {
                ex.printStackTrace();
                return 0;
            }
            try {
                // Same rule as screeneasytracker: a bad title is logged, and the previous title is
                // reused.
                EVENT_TITLE = L.checkString(2);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            final String category = EVENT_TITLE;
            L.pushValue(1);
            final int luaFunctionReferenceKey = L.ref(LuaState.REGISTRYINDEX);
            final CoronaRuntimeTaskDispatcher dispatcher = new CoronaRuntimeTaskDispatcher( L );
            CoronaEnvironment.getCoronaActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                CoronaRuntimeTask task = new CoronaRuntimeTask() {

                    @Override
                    public void executeUsing(CoronaRuntime runtime) {
                        try {
                            LuaState luaState = runtime.getLuaState();
                            System.out.println("luaTableStackIndex 4= " + luaState.getTop());
                            luaState.rawGet(LuaState.REGISTRYINDEX , luaFunctionReferenceKey);
                            luaState.unref(LuaState.REGISTRYINDEX , luaFunctionReferenceKey);
                            CoronaActivity _context = CoronaEnvironment.getCoronaActivity();
                            // Category, action and label all carry the same title; for example,
                            // "start" is sent as start/start/start with no value.
                            String action = category;
                            String label = category;
                            Long value = null;
                            EasyTracker easyTracker = EasyTracker.getInstance(_context);
                            easyTracker.send(MapBuilder.createEvent(category, action, label, value).build());
                            callCoronaFunc(luaState, "EventEasyTrack");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                };
                dispatcher.send( task );
                }
            });
            return 0;
        }
    }
}
