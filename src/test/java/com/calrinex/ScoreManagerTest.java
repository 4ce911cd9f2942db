/*
 * Checks that ScoreManager keeps a separate temporary score for each play token it hands out, with
 * zero for a token that has nothing stored.
 */
package com.calrinex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScoreManagerTest {

    @Test
    public void tempScoresAreKeptPerPlay() {
        ScoreManager manager = new ScoreManager();
        PlaySessionToken first = manager.startPlay();
        PlaySessionToken second = manager.startPlay();
        assertEquals(0, manager.getTempScore(first));
        manager.putTempScore(first, 1234);
        manager.putTempScore(second, 56);
        assertEquals(1234, manager.getTempScore(first));
        assertEquals(56, manager.getTempScore(second));
    }
}
