/*
 * Covers sending scores and fetching rankings: plain and per-stage rankings, the previous period,
 * friends versus global stage rankings, comments on the last score, and a score whose send failed.
 * failToSend puts the test server into maintenance so that a send fails and leaves an unsent
 * score, then clears maintenance. The tests after it trace how that score goes out with the next
 * send or ranking fetch. The friend tests register through Facebook so that the graph can link two
 * accounts.
 */
package com.calrinex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

public class ScoreTest extends CalrinexTestBase {

    /**
     * A null stage uses the plain send and any other stage uses the staged one. Either way,
     * value(0) is the ranking list returned after the send.
     */
    private List<RankingItem> send(int score, String stage, String comment) {
        Outcome o = new Outcome();
        if (stage == null) {
            Calrinex.asyncSendScore(score, comment, score(o));
        } else {
            Calrinex.asyncSendScoreWithStage(score, stage, comment, score(o));
        }
        return await(o).ok().value(0);
    }

    private List<RankingItem> fetch(Outcome o) {
        return await(o).ok().value(0);
    }

    @Test
    public void scoresGoToTheRankingOfTheirStage() {
        String me = autoLogin();
        List<RankingItem> sent = send(300, null, "first");
        assertEquals(300, sent.get(0).getScore());
        // The returned list marks the sender's own entry.
        assertTrue(sent.get(0).isSelf());
        send(700, "stage1", null);

        Outcome current = new Outcome();
        Calrinex.asyncFetchRankingCurrent(ranking(current));
        List<RankingItem> items = fetch(current);
        // The plain ranking holds only the stageless 300, and the 700 sent to stage1 stays out of
        // it.
        assertEquals(1, items.size());
        assertEquals(300, items.get(0).getScore());
        assertEquals(me, items.get(0).getUser().getCalrinexId());
        assertNotNull(current.value(1));
        // The plain current ranking has a non-null second value, and the fetched list is kept as
        // the cached ranking, as the same instance.
        assertSame(items, Calrinex.getRankingCached());

        Outcome stage = new Outcome();
        Calrinex.asyncFetchRankingStage("stage1", ranking(stage));
        assertEquals(700, fetch(stage).get(0).getScore());
        // A stage ranking leaves the second value null.
        assertNull(stage.value(1));
    }

    @Test
    public void previousRankingHoldsTheClosedWeek() {
        autoLogin();
        send(500, null, null);
        send(800, "stage1", null);
        // Once the server opens a new period, the earlier scores appear only in the previous
        // rankings, and the current stage ranking is empty.
        gameServer.startNewRanking();

        Outcome previous = new Outcome();
        Calrinex.asyncFetchRankingPrevious(ranking(previous));
        assertEquals(500, fetch(previous).get(0).getScore());
        Outcome previousStage = new Outcome();
        Calrinex.asyncFetchRankingPreviousWithStage("stage1", ranking(previousStage));
        assertEquals(800, fetch(previousStage).get(0).getScore());
        Outcome current = new Outcome();
        Calrinex.asyncFetchRankingCurrentWithStage("stage1", ranking(current));
        assertTrue(fetch(current).isEmpty());
    }

    @Test
    public void stageRankingWithPeriodIsGlobal() {
        registerWithFacebook(fbUser("100", "Alice"));
        send(400, "stage1", null);
        newDevice();
        registerWithFacebook(fbUser("200", "Bob"));
        send(600, "stage1", null);

        Outcome friendsOnly = new Outcome();
        Calrinex.asyncFetchRankingStage("stage1", ranking(friendsOnly));
        // With no friend link between them, Bob's stage ranking holds only his own score. The
        // stage ranking with a period holds both accounts ordered by score, so Bob's 600 is first
        // and Alice's 400 has rank 2.
        assertEquals(1, fetch(friendsOnly).size());
        Outcome global = new Outcome();
        Calrinex.asyncFetchRankingCurrentWithStage("stage1", ranking(global));
        List<RankingItem> items = fetch(global);
        assertEquals(2, items.size());
        assertEquals(600, items.get(0).getScore());
        assertEquals(2, items.get(1).getRank());
    }

    @Test
    public void commentsGoOnTheLastScore() {
        autoLogin();
        send(100, null, null);
        send(50, "stage2", null);
        Outcome plain = new Outcome();
        // Without a stage the comment goes on the last stageless score. With a stage it goes on
        // that stage's last score, here the 50.
        Calrinex.asyncAddCommentToLastScore("nice", simple(plain));
        await(plain).ok();
        Outcome staged = new Outcome();
        Calrinex.asyncAddCommentToLastScore("stage2", "close one", simple(staged));
        await(staged).ok();

        Outcome last = new Outcome();
        Calrinex.asyncFetchRankingLastScores(ranking(last));
        assertEquals("nice", fetch(last).get(0).getComment());
        Outcome lastStage = new Outcome();
        Calrinex.asyncFetchRankingLastScoresWithStage("stage2", ranking(lastStage));
        RankingItem item = fetch(lastStage).get(0);
        assertEquals(50, item.getScore());
        assertEquals("close one", item.getComment());
    }

    @Test
    public void aHigherUnsentScoreIsSentFirst() {
        autoLogin();
        // The 900 fails during maintenance and stays unsent. The list returned for the next send
        // of 100 has 900 at the top, so the higher unsent score went out first, and the 120 sent
        // afterwards becomes the last score.
        failToSend(900, null);
        assertEquals(900, send(100, null, null).get(0).getScore());
        send(120, null, null);
        Outcome last = new Outcome();
        Calrinex.asyncFetchRankingLastScores(ranking(last));
        assertEquals(120, fetch(last).get(0).getScore());
    }

    /**
     * Sets maintenance, expects the send to fail with Maintenance, then clears maintenance so the
     * next call reaches the server normally.
     */
    private void failToSend(int score, String stage) {
        gameServer.setMaintenance("down");
        Outcome failed = new Outcome();
        if (stage == null) {
            Calrinex.asyncSendScore(score, null, score(failed));
        } else {
            Calrinex.asyncSendScoreWithStage(score, stage, null, score(failed));
        }
        await(failed).failed(CalrinexError.Maintenance);
        gameServer.setMaintenance(null);
    }

    @Test
    public void rankingFetchSendsTheUnsentScoreFirst() {
        autoLogin();
        failToSend(333, null);
        Outcome current = new Outcome();
        Calrinex.asyncFetchRankingCurrent(ranking(current));
        // Fetching the ranking sends the pending 333 first, so it appears even though its own send
        // failed. The stage3 case does the same with 444.
        assertEquals(333, fetch(current).get(0).getScore());
        failToSend(444, "stage3");
        Outcome stage = new Outcome();
        Calrinex.asyncFetchRankingStage("stage3", ranking(stage));
        assertEquals(444, fetch(stage).get(0).getScore());
    }

    @Test
    public void anUnsentScoreReplacesOnlyInItsOwnStage() {
        autoLogin();
        failToSend(900, "stageA");
        // An unsent 900 in stageA takes the place of neither the 200 sent without a stage nor the
        // 100 sent to stageB.
        assertEquals(200, send(200, null, null).get(0).getScore());
        failToSend(900, "stageA");
        assertEquals(100, send(100, "stageB", null).get(0).getScore());
    }

    @Test
    public void badStagesAndLongCommentsAreRefusedWithoutARequest() {
        autoLogin();
        // An empty stage, a 17-character stage, one with a hyphen and null are each refused by the
        // time the call returns. A 21-character comment is refused the same way.
        for (String stage : new String[] {"", "12345678901234567", "stage-1", null}) {
            Outcome o = new Outcome();
            Calrinex.asyncFetchRankingStage(stage, ranking(o));
            assertTrue(o.done);
            o.failed(CalrinexError.InvalidAPIParameter);
        }
        Outcome comment = new Outcome();
        Calrinex.asyncAddCommentToLastScore("123456789012345678901", simple(comment));
        assertTrue(comment.done);
        comment.failed(CalrinexError.InvalidAPIParameter);
    }

    @Test
    public void friendsComeFromTheGraph() {
        String alice = registerWithFacebook(fbUser("100", "Alice"));
        send(400, null, null);
        newDevice();
        // Bob registers with Alice's Facebook user passed as well, and after the graph update
        // Alice is his only friend.
        registerWithFacebook(fbUser("200", "Bob"), fbUser("100", "Alice"));
        Outcome graph = new Outcome();
        Calrinex.asyncUpdateGraphDiffWithFacebook(graph(graph));
        await(graph).ok();

        Outcome o = new Outcome();
        Calrinex.asyncFetchFriends(friends(o));
        List<Friend> friends = await(o).ok().value(0);
        assertEquals(1, friends.size());
        assertEquals(alice, friends.get(0).getCalrinexId());
        assertEquals("Alice", friends.get(0).getDisplayName());
        // The friends list is cached as the same instance that was fetched.
        assertSame(friends, Calrinex.getFriendsCached());

        Outcome rank = new Outcome();
        Calrinex.asyncFetchRankingCurrent(ranking(rank));
        RankingItem first = fetch(rank).get(0);
        // Alice's 400 tops Bob's current ranking and is marked as a friend's entry, with her
        // display name.
        assertTrue(first.isFriend());
        assertEquals("Alice", first.getUser().getDisplayName());
    }
}
