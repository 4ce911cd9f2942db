/*
 * Covers presents sent between two accounts and both kinds of invite code, with each account
 * acting on its own simulated device. device saves the current device, newDevice starts another
 * one and switchTo restores a saved one, so a sender and a receiver can take turns in one test.
 * Results arrive in Outcome objects, and small adapters turn each typed callback into success
 * values or a failure.
 */
package com.calrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

public class PresentAndInviteTest extends CalrinexTestBase {

    /**
     * Adapts the present-list callback to an Outcome: the list becomes value(0), and an error
     * becomes the failure that failed checks.
     */
    private static OnFetchPresentsCallback presents(final Outcome o) {
        return new OnFetchPresentsCallback() {
            @Override public void onSuccess(List<CalrinexPresent> presents) { o.success(presents); }
            @Override public void onError(CalrinexError error, String message) { o.failure(error, message); }
        };
    }

    private List<CalrinexPresent> fetchPresents() {
        Outcome o = new Outcome();
        Calrinex.asyncFetchPresents(presents(o));
        return await(o).ok().value(0);
    }

    @Test
    public void presentsAreSentReceivedDeletedAndRestored() {
        String alice = autoLogin();
        String[] aliceDevice = device();
        newDevice();
        String bob = autoLogin();
        // The name is set so the received present can be checked to carry "Bob" as its sender's
        // display name.
        Calrinex.asyncUpdateDisplayName("Bob", simple(new Outcome()));
        for (String content : new String[] {"coin", "gem", "key"}) {
            Outcome sent = new Outcome();
            Calrinex.asyncSendPresent(alice, "item", content, "a present for you", simple(sent));
            await(sent).ok();
        }
        // Back on Alice's device, the three presents are listed in the order Bob sent them, coin
        // first.
        switchTo(aliceDevice);

        List<CalrinexPresent> presents = fetchPresents();
        assertEquals(3, presents.size());
        assertEquals("coin", presents.get(0).getContent());
        assertEquals(bob, presents.get(0).getSentFrom().getCalrinexId());
        assertEquals("Bob", presents.get(0).getSentFrom().getDisplayName());

        Outcome received = new Outcome();
        Calrinex.asyncReceievePresent(presents.get(0).getId(), simple(received));
        await(received).ok();
        Outcome deleted = new Outcome();
        Calrinex.asyncDeletePresent(presents.get(1).getId(), simple(deleted));
        await(deleted).ok();
        // Receiving the first present and deleting the second both remove them from the list, so
        // "key" is now first.
        assertEquals("key", fetchPresents().get(0).getContent());

        Outcome restored = new Outcome();
        Calrinex.asyncRestorePresents(simple(restored));
        await(restored).ok();
        // Restoring raises the count from one to two, so one of the two removed presents comes
        // back.
        assertEquals(2, fetchPresents().size());
    }

    @Test
    public void presentChecks() {
        String me = autoLogin();
        // Each row is category, content and message: an unknown category, an empty category, 1001
        // characters of content and a 101-character message.
        String[][] refused = {{"bad-category", "x", null}, {"", "x", null}, {"item", new String(new char[1001]), null},
                {"item", "x", new String(new char[101])}};
        for (String[] args : refused) {
            Outcome o = new Outcome();
            Calrinex.asyncSendPresent("2", args[0], args[1], args[2], simple(o));
            // Each bad row must be refused by the time the call returns.
            assertTrue(o.done);
            o.failed(CalrinexError.InvalidAPIParameter);
        }
        Outcome self = new Outcome();
        Calrinex.asyncSendPresent(me, "item", "x", null, simple(self));
        // Sending to oneself passes those local checks and is refused only with the response, so
        // this case needs await.
        await(self).failed(CalrinexError.InvalidAPIParameter);
    }

    private Outcome registerInviteCode(String code) {
        Outcome o = new Outcome();
        Calrinex.asyncRegisterInviteCode(code, simple(o));
        return await(o);
    }

    @Test
    public void inviteCodesOfTheFirstKind() {
        autoLogin();
        String aliceCode = Calrinex.getInviteCode();
        // Rules for the first kind of code. The owner can't use their own code, and an unknown
        // code gives NotExist. A second account may use it once and gets AlreadyInvited on a
        // repeat. A third account then gets AlreadyUsed, so each code is accepted once.
        registerInviteCode(aliceCode).failed(CalrinexError.OwnCode);
        newDevice();
        autoLogin();
        registerInviteCode("NO-SUCH-CODE").failed(CalrinexError.NotExist);
        registerInviteCode(aliceCode).ok();
        registerInviteCode(aliceCode).failed(CalrinexError.AlreadyInvited);
        newDevice();
        autoLogin();
        registerInviteCode(aliceCode).failed(CalrinexError.AlreadyUsed);
    }

    private Outcome takeReward(String rewardId) {
        Outcome o = new Outcome();
        Calrinex.asyncInviteCodeV2TakeReward(rewardId, simple(o));
        return await(o);
    }

    @Test
    public void inviteCodesOfTheSecondKindEarnRewards() {
        // The last argument is the invite count each reward needs: one invite for reward1 and two
        // for reward2.
        gameServer.addInvitationReward("app1", "reward1", 1);
        gameServer.addInvitationReward("app1", "reward2", 2);
        autoLogin();
        String[] alice = device();
        Outcome code = new Outcome();
        Calrinex.asyncInviteCodeV2GetCode(new OnFetchInviteCodeV2GetCodeCallback() {
            @Override public void onSuccess(String inviteCode) { code.success(inviteCode); }
            @Override public void onError(CalrinexError error, String message) { code.failure(error, message); }
        });
        String aliceCode = await(code).ok().value(0);
        newDevice();
        autoLogin();
        Outcome input = new Outcome();
        Calrinex.asyncInviteCodeV2Input(aliceCode, simple(input));
        await(input).ok();
        switchTo(alice);

        Outcome data = new Outcome();
        Calrinex.asyncInviteCodeV2GetData(new OnFetchInviteCodeV2GetDataCallback() {
            @Override public void onSuccess(String inviteCode, String inviteCount, List<InviteCodeV2> rewards) {
                data.success(inviteCode, inviteCount, rewards);
            }
            @Override public void onError(CalrinexError error, String message) { data.failure(error, message); }
        });
        assertEquals(aliceCode, await(data).ok().value(0));
        // The count arrives as a string, and after Bob's single input it is "1".
        assertEquals("1", data.value(1));
        List<InviteCodeV2> rewards = data.value(2);
        // Rewards keep the order they were added, so index 1 is reward2 with its count of 2.
        assertEquals(2, rewards.get(1).getInvite_cnt());

        takeReward("reward1").ok();
        takeReward("reward1").failed(CalrinexError.AlreadyUsed);
        // Traced: one invite meets reward1's threshold of 1 but not reward2's threshold of 2, so
        // reward2 is Uncompleted. reward9 was never added, so it has no master data.
        takeReward("reward2").failed(CalrinexError.Uncompleted);
        takeReward("reward9").failed(CalrinexError.NoMasterData);
    }
}
