import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ansca.corona.CoronaActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.obvirio.chariso3rdrace.analytics.LuaLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The engine's part, and no more: starts the scenes' activity, requires the plug-ins and calls
 * them as the game's scenes do. Run with: mvn -q test -Dtest=CoronaHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class CoronaHostExample {

    @Test
    public void run() {
        ActivityController<CoronaActivity> host = Robolectric.buildActivity(CoronaActivity.class).setup();
        CoronaActivity activity = host.get();
        LuaState lua = activity.getRuntime().getLuaState();

        // local analytics = require "plugin.analytics"
        lua.pushJavaFunction(new LuaLoader());
        lua.pushString("plugin.analytics");
        lua.call(1, 1);

        JavaFunction listener = new JavaFunction() {
            @Override
            public int invoke(LuaState L) {
                System.out.println("Lua listener called with: " + L.toString(1) + ", " + L.toString(2));
                return 0;
            }
        };
        // analytics.screeneasytracker(listener, "title"); analytics.eventeasytracker(listener, "start")
        callLua(lua, "screeneasytracker", listener, "title");
        callLua(lua, "eventeasytracker", listener, "start");
        lua.pop(1);

        System.out.println("analytics hits: " + EasyTracker.getInstance(activity).getHits());
        host.pause().stop().destroy();
    }

    private static void callLua(LuaState lua, String function, JavaFunction listener, String argument) {
        lua.getField(-1, function);
        lua.pushJavaFunction(listener);
        lua.pushString(argument);
        lua.call(2, 0);
        // the runtime runs the tasks that the call queued
        shadowOf(Looper.getMainLooper()).idle();
    }
}
