/*
 * Exercises phone-number verification, registration with the SMS secret, binding, login and
 * recovery by password-change code against the base class's test game server. Each asynchronous
 * call gets an Outcome through an adapter such as simple or login, and await blocks until that
 * Outcome holds values or an error. Every registration here follows a verification, because the
 * secret is read from the SMS the server recorded for the verified number.
 */
package com.calrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class PhoneTest extends CalrinexTestBase {
    /**
     * International form of "090-1234-5678". phoneNumbersAreRegularized asserts the two are equal
     * after regularizing, which is why the SMS is looked up under this form even when the domestic
     * form was verified.
     */
    private static final String NUMBER = "+819012345678";

    private Outcome verify(String number) {
        Outcome o = new Outcome();
        Calrinex.asyncVerifyPhoneNumber(number, simple(o));
        return await(o);
    }

    /** Verifies the number and registers with the secret that the SMS brought. */
    private String registerWithSecret() {
        verify("090-1234-5678").ok();
        Outcome o = new Outcome();
        // The secret passed on is the one the game server sent to NUMBER. value(0) of the login
        // result is the account id that later assertions compare against.
        Calrinex.asyncRegisterPhoneNumberWithSecret(gameServer.smsTo(NUMBER), login(o));
        return await(o).ok().value(0);
    }

    @Test
    public void registersWithTheSmsSecretAndLogsIn() {
        String me = registerWithSecret();
        assertTrue(Calrinex.hasBindedPhoneNumber());
        Outcome login = new Outcome();
        Calrinex.asyncLoginWithPhoneNumber(login(login));
        assertEquals(me, await(login).ok().value(0));
        Outcome withNumber = new Outcome();
        // Logging in with the domestic form reaches the same account as the stored binding.
        Calrinex.asyncLoginWithPhoneNumber("090-1234-5678", login(withNumber));
        assertEquals(me, await(withNumber).ok().value(0));
    }

    @Test
    public void theSafeRegistrationRefusesARegisteredNumber() {
        registerWithSecret();
        // Verifies again so that a new SMS secret exists for the safe registration below to read.
        verify(NUMBER).ok();
        Outcome safe = new Outcome();
        Calrinex.asyncRegisterPhoneNumberSafeWithSecret(gameServer.smsTo(NUMBER), login(safe));
        await(safe).failed(CalrinexError.AlreadyRegistered);
        Outcome safeWithoutSecret = new Outcome();
        Calrinex.asyncRegisterWithPhoneNumberSafe(NUMBER, login(safeWithoutSecret));
        await(safeWithoutSecret).failed(CalrinexError.AlreadyRegistered);
        Outcome forced = new Outcome();
        // The non-safe registration takes no number and succeeds for the same number that both
        // safe variants refused.
        Calrinex.asyncRegisterWithPhoneNumber(login(forced));
        await(forced).ok();
    }

    @Test
    public void aWrongSecretIsRefused() {
        verify(NUMBER).ok();
        Outcome o = new Outcome();
        // Picks a secret that can't match: if the SMS carried "000000" the call sends "111111",
        // otherwise it sends "000000".
        Calrinex.asyncRegisterPhoneNumberWithSecret("000000".equals(gameServer.smsTo(NUMBER)) ? "111111" : "000000", login(o));
        await(o).failed(CalrinexError.AuthFailed);
        assertFalse(Calrinex.hasRegistered());
    }

    @Test
    public void aNumberIsBoundAndUnbound() {
        String me = autoLogin();
        Outcome notBound = new Outcome();
        Calrinex.asyncUnbindPhoneNumber(simple(notBound));
        // Checked without await: unbinding before any number is bound must already have failed
        // when the call returns.
        notBound.failed(CalrinexError.InvalidAPIParameter);

        verify(NUMBER).ok();
        Outcome bind = new Outcome();
        Calrinex.asyncBindPhoneNumber(login(bind));
        assertEquals(me, await(bind).ok().value(0));
        assertTrue(Calrinex.hasBindedPhoneNumber());
        Outcome unbind = new Outcome();
        Calrinex.asyncUnbindPhoneNumber(simple(unbind));
        await(unbind).ok();
        assertFalse(Calrinex.hasBindedPhoneNumber());
    }

    @Test
    public void aPasswordChangeCodeLetsANewPhoneLogIn() {
        String me = registerWithSecret();
        Outcome code = new Outcome();
        Calrinex.asyncFetchPasswordChangeCode(new OnFetchPasswordChangeCodeCallback() {
            @Override public void onSuccess(String changeCode) { code.success(changeCode); }
            @Override public void onError(CalrinexError error, String message) { code.failure(error, message); }
        });
        String changeCode = await(code).ok().value(0);

        // On a fresh device the plain number login is refused. Only after the login with the
        // change code does the plain login return the same account, so the code login has to come
        // first.
        newDevice();
        Outcome refused = new Outcome();
        Calrinex.asyncLoginWithPhoneNumber(NUMBER, login(refused));
        await(refused).failed(CalrinexError.AuthFailed);
        Outcome withCode = new Outcome();
        Calrinex.asyncLoginWithPasswordChaangeCode(changeCode, NUMBER, login(withCode));
        assertEquals(me, await(withCode).ok().value(0));
        Outcome plain = new Outcome();
        Calrinex.asyncLoginWithPhoneNumber(NUMBER, login(plain));
        assertEquals(me, await(plain).ok().value(0));
    }

    @Test
    public void verifyingWithoutAMobileNetworkIsRefused() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks the mobile network as disconnected, not available and not connected, so
        // verification sees no mobile data.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, false, false));
        Outcome o = new Outcome();
        Calrinex.asyncVerifyPhoneNumber(NUMBER, simple(o));
        // done is already true when the call returns, so the refusal comes without waiting on any
        // asynchronous step.
        assertTrue(o.done);
        o.failed(CalrinexError.PhoneNumberLoginWithout3G);
    }

    @Test
    public void phoneNumbersAreRegularized() {
        assertEquals("+819012345678", Uci.regularizePhone("090-1234-5678"));
        assertEquals("+441234", Uci.regularizePhone("+44-1234"));
        assertEquals(Uci.phone("09012345678"), Uci.phone(NUMBER));
    }
}
