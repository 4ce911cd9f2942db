/*
 * Records live in static maps in memory only, so they are lost when the process ends, whereas Play
 * Games keeps them on its servers for each player.
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Play Games (a sign-in service, not rebuilt): it records each signed-in player's
 * best score per leaderboard and his unlocked achievements, and answers the intents of the
 * leaderboard and achievement screens, which carry what those screens show.
 */
public final class Games {
    private static final Map<String, Bundle> scores = new HashMap<String, Bundle>();
    private static final Map<String, ArrayList<String>> unlocked = new HashMap<String, ArrayList<String>>();

    private Games() {
    }

    public static final class Leaderboards {
        private Leaderboards() {
        }

        public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS")
                    .putExtra("scores", new Bundle(playerScores(client)));
        }

        public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            Bundle best = playerScores(client);
            // The higher score is always kept, even where a Play Games leaderboard is set to rank
            // smaller scores better.
            if (!best.containsKey(leaderboardId) || best.getLong(leaderboardId) < score) {
                best.putLong(leaderboardId, score);
            }
        }

        private static synchronized Bundle playerScores(GoogleApiClient client) {
            if (!scores.containsKey(client.getPlayer())) {
                scores.put(client.getPlayer(), new Bundle());
            }
            return scores.get(client.getPlayer());
        }
    }

    public static final class Achievements {
        private Achievements() {
        }

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS")
                    .putStringArrayListExtra("unlocked", new ArrayList<String>(playerAchievements(client)));
        }

        public static void unlock(GoogleApiClient client, String achievementId) {
            if (!playerAchievements(client).contains(achievementId)) {
                playerAchievements(client).add(achievementId);
            }
        }

        private static synchronized ArrayList<String> playerAchievements(GoogleApiClient client) {
            if (!unlocked.containsKey(client.getPlayer())) {
                unlocked.put(client.getPlayer(), new ArrayList<String>());
            }
            return unlocked.get(client.getPlayer());
        }
    }
}
