// Stand-in for Google Play Games services (not the real library): leaderboards kept by GamesStandIn.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.GamesStandIn;

public class Leaderboards {
    public interface LoadPlayerScoreResult extends Result {
        LeaderboardScore getScore();
    }

    public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
        return GamesStandIn.intent(client, "com.google.android.gms.games.SHOW_LEADERBOARD");
    }

    /** span and leaderboardCollection are not told apart: one score per player and leaderboard. */
    public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client,
            String leaderboardId, int span, int leaderboardCollection) {
        return GamesStandIn.loadScore(client, leaderboardId);
    }

    public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        GamesStandIn.submitScore(client, leaderboardId, score);
    }
}
