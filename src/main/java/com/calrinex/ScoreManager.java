/*
 * Tracks one temporary score per play session, stored XOR-ed with the token's hash.
 */
package com.calrinex;

import java.util.HashMap;
import java.util.Map;

public class ScoreManager {
    private Map<PlaySessionToken, Integer> scores = new HashMap<PlaySessionToken, Integer>();
    public PlaySessionToken startPlay() {
        PlaySessionToken token = new PlaySessionToken();
        // A new session starts at score 0.
        scores.put(token, 0 ^ token.hashCode());
        return token;
    }
    public void putTempScore(PlaySessionToken token, int score) {
        scores.put(token, score ^ token.hashCode());
    }
    public int getTempScore(PlaySessionToken token) {
        // The token must come from startPlay or putTempScore; for an unknown token get returns
        // null and unboxing throws NullPointerException. Example: hash 5 and score 3 store 6, and
        // 6 ^ 5 gives back 3.
        int t = scores.get(token);
        return t ^ token.hashCode(); 
    }
}
