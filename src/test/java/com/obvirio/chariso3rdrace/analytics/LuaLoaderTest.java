/*
 * Loads the analytics plugin through LuaLoader, called on the CoronaActivity runtime's Lua state
 * with the module name, and keeps the returned library table on top of the stack. Each test calls
 * one of the table's functions with a JavaFunction callback and a title, then idles the main
 * looper so the queued tasks run. The tracker hits sent since setup and the callback's recorded
 * arguments show what happened.
 */
package com.obvirio.chariso3rdrace.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.google.analytics.tracking.android.EasyTracker;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
    /**
     * The controller is kept, not only the activity, so a test can drive pause, stop and destroy.
     */
    private ActivityController<CoronaActivity> host;
    private LuaState lua;
    private EasyTracker tracker;
    /**
     * Hits already present after require are skipped by newHits, so index 0 is the first hit a
     * test sends.
     */
    private int hitsBefore;
    private final List<String> callbacks = new ArrayList<String>();
    private final JavaFunction callback = new JavaFunction() {
        @Override
        public int invoke(LuaState L) {
            // Records the first two Lua arguments; returning 0 hands no values back to Lua.
            callbacks.add(L.toString(1) + " " + L.toString(2));
            return 0;
        }
    };

    /** The engine starts the scenes' activity and the scene does require "plugin.analytics". */
    @Before
    public void requirePlugin() {
        host = Robolectric.buildActivity(CoronaActivity.class).setup();
        lua = host.get().getRuntime().getLuaState();
        lua.pushJavaFunction(new LuaLoader());
        lua.pushString("plugin.analytics");
        // One argument and one result, so the library table stays at index -1 and the stack top is
        // 1 from here on.
        lua.call(1, 1);
        tracker = EasyTracker.getInstance(host.get());
        hitsBefore = tracker.getHits().size();
    }

    /** The scene calls plugin.analytics[name](args...), then the runtime runs its queued tasks. */
    private void callPlugin(String name, Object first, String second) {
        queue(name, first, second);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The call alone: its task waits until the chunk is done. */
    private void queue(String name, Object first, String second) {
        // The function is looked up on the table at -1, and call(2, 0) pops it with its two
        // arguments, leaving the table on top again.
        lua.getField(-1, name);
        if (first instanceof JavaFunction) {
            lua.pushJavaFunction((JavaFunction) first);
        } else {
            lua.pushString((String) first);
        }
        lua.pushString(second);
        lua.call(2, 0);
    }

    private List<Map<String, String>> newHits() {
        List<Map<String, String>> hits = tracker.getHits();
        // The view is taken anew on each call, so hits sent since the last call are included.
        return hits.subList(hitsBefore, hits.size());
    }

    @Test
    public void requireRegistersBothFunctionsUnderTheLibrary() {
        lua.getField(-1, "screeneasytracker");
        lua.checkType(-1, LuaType.FUNCTION);
        // The first field now sits on top, so the table is at -2.
        lua.getField(-2, "eventeasytracker");
        lua.checkType(-1, LuaType.FUNCTION);
        host.pause().stop().destroy();
        // Destroying the activity clears the environment's current activity.
        assertNull(CoronaEnvironment.getCoronaActivity());
    }

    @Test
    public void screenTrackerSendsAnAppViewThenCallsBack() {
        callPlugin("screeneasytracker", callback, "Title");
        Map<String, String> hit = newHits().get(0);
        assertEquals("appview", hit.get("&t"));
        assertEquals("Title", hit.get("&cd"));
        // The callback gets two fixed strings, not the title.
        assertEquals("RecieveAdMessage EventEasyTrack", callbacks.get(0));
        queue("screeneasytracker", callback, "podium");
        // The first call is only queued; the idle inside callPlugin runs both tasks in order, so
        // podium is hit 1 and credits is hit 2.
        callPlugin("screeneasytracker", callback, "credits");
        assertEquals("podium", newHits().get(1).get("&cd"));
        assertEquals("credits", newHits().get(2).get("&cd"));
        assertEquals(3, callbacks.size());
        // After all the calls, only the library table is left on the stack.
        assertEquals(1, lua.getTop());
    }

    @Test
    public void eventTrackerSendsTheTitleAsCategoryActionAndLabel() {
        callPlugin("eventeasytracker", callback, "start");
        Map<String, String> hit = newHits().get(0);
        assertEquals("event", hit.get("&t"));
        assertEquals("start", hit.get("&ec"));
        assertEquals("start", hit.get("&ea"));
        assertEquals("start", hit.get("&el"));
        queue("eventeasytracker", callback, "crash");
        callPlugin("eventeasytracker", callback, "goal");
        assertEquals("crash", newHits().get(1).get("&ec"));
        assertEquals(3, callbacks.size());
    }

    @Test
    public void withoutACallbackNothingIsSentAndABadNameReusesThePreviousOne() {
        // A string in the callback's place means no hit is sent and no callback runs.
        callPlugin("eventeasytracker", "not a function", "start");
        assertTrue(newHits().isEmpty());
        assertTrue(callbacks.isEmpty());

        callPlugin("screeneasytracker", callback, "Title");
        lua.getField(-1, "screeneasytracker");
        lua.pushJavaFunction(callback);
        // The call has the callback but no title; the hit at index 1 still carries the previous
        // title.
        lua.call(1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Title", newHits().get(1).get("&cd"));
        assertEquals(2, callbacks.size());
    }
}
