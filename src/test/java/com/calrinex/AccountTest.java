/*
 * Checks Calrinex's account calls against the game server set up by CalrinexTestBase: registering,
 * logging in, sending the push id and the errors each case answers. Each test starts a call with a
 * callback built by the base class and waits on its Outcome.
 */
package com.calrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;

public class AccountTest extends CalrinexTestBase {

    /**
     * The first autoLogin registers the device; the second logs in with the stored device id and
     * returns the same Calrinex id.
     */
    @Test
    public void autoLoginRegistersFirstAndLogsInAfter() {
        assertFalse(Calrinex.hasRegistered());
        assertFalse(Calrinex.isLoggedinMember());
        String id = autoLogin();
        assertTrue(Calrinex.hasRegistered());
        assertTrue(Calrinex.isLoggedinMember());
        assertEquals(id, Calrinex.getCalrinexId());
        assertEquals(id, autoLogin());
    }

    @Test
    public void registerDeviceSendsThePushId() {
        String me = autoLogin();
        // The push id saved in the local database is what asyncRegisterDevice sends; the server
        // then holds it for this player.
        Calrinex.getLocalDB().setGCMRegisterId("push-1");
        Outcome o = new Outcome();
        Calrinex.asyncRegisterDevice(simple(o));
        await(o).ok();
        assertEquals("push-1", gameServer.pushIdOf(me));
    }

    @Test
    public void wrongPasswordAnswersAuthFailed() {
        autoLogin();
        Calrinex.getLocalDB().setDevicePassword("not-the-password");
        Outcome o = new Outcome();
        Calrinex.asyncLogin(login(o));
        await(o).failed(CalrinexError.AuthFailed);
    }

    /**
     * With no registration stored, login answers NotRegistered.
     */
    @Test
    public void loginOfAnUnknownDeviceAnswersNotRegistered() {
        Outcome o = new Outcome();
        Calrinex.asyncLogin(login(o));
        await(o).failed(CalrinexError.NotRegistered);
    }

    @Test
    public void authFailedDropsTheStoredToken() {
        // Resetting the server drops the token it issued, so the next authenticated call answers
        // AuthFailed and the client no longer counts as logged in.
        autoLogin();
        gameServer.reset();
        Outcome o = new Outcome();
        Calrinex.asyncFetchRankingCurrent(ranking(o));
        await(o).failed(CalrinexError.AuthFailed);
        assertFalse(Calrinex.isLoggedinMember());
    }

    @Test
    public void maintenanceAnswersMaintenanceWithItsMessage() {
        gameServer.setMaintenance("back at 10:00");
        Outcome o = new Outcome();
        Calrinex.asyncRegister(login(o));
        assertEquals("back at 10:00", await(o).failed(CalrinexError.Maintenance).message);
    }

    /**
     * With no active network, the callback runs before asyncRegister returns, so done is checked
     * at once without await.
     */
    @Test
    public void noActiveNetworkAnswersFlightModeAtOnce() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        Outcome o = new Outcome();
        Calrinex.asyncRegister(login(o));
        assertTrue(o.done);
        o.failed(CalrinexError.NetworkFlightMode);
    }
}
