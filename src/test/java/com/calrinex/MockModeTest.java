package com.calrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.facebook.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MockModeTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Calrinex.initialize(activity, "key", "token", true, false);
    }

    @After
    public void tearDown() {
        Calrinex.onDestroy();
        Session.setActiveSession(null);
    }

    @Test
    public void registerAndLoginAnswerThroughTheMock() {
        final List<String> ids = new ArrayList<String>();
        OnLoginCallback callback = new OnLoginCallback() {
            @Override
            public void onSuccess(String calrinexId) {
                ids.add(calrinexId);
            }

            @Override
            public void onError(CalrinexError error, String message) {
                fail(error + " " + message);
            }
        };
        Calrinex.asyncRegister(callback);
        assertTrue(Calrinex.hasRegistered());
        Calrinex.asyncLogin(callback);
        assertEquals(2, ids.size());
        assertEquals(Calrinex.getCalrinexId(), ids.get(1));
        assertTrue(Calrinex.isLoggedinMember());
    }

    @Test(expected = IllegalStateException.class)
    public void secondInitializeThrows() {
        Calrinex.initialize(activity, "key", "token", true, false);
    }
}
