// Stand-in for Google Play Games services (not the real library): turn-based matches, played on
// the in-memory service in GamesStandIn.
package com.google.android.gms.games.multiplayer.turnbased;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.GamesStandIn;
import com.google.android.gms.games.multiplayer.ParticipantResult;

/**
 * A class here, while the library's TurnBasedMultiplayer is an interface reached through
 * Games.TurnBasedMultiplayer.
 */
public class TurnBasedMultiplayer {
    public interface InitiateMatchResult extends Result {
        TurnBasedMatch getMatch();
    }

    public interface UpdateMatchResult extends Result {
        TurnBasedMatch getMatch();
    }

    public interface LoadMatchesResult extends Result {
        LoadMatchesResponse getMatches();
    }

    public Intent getInboxIntent(GoogleApiClient client) {
        return GamesStandIn.intent(client, "com.google.android.gms.games.SHOW_MULTIPLAYER_INBOX");
    }

    /**
     * allowAutomatch is ignored here, while in the library it decides whether the picker offers
     * auto-match slots.
     */
    public Intent getSelectOpponentsIntent(GoogleApiClient client, int minPlayers, int maxPlayers, boolean allowAutomatch) {
        return GamesStandIn.intent(client, "com.google.android.gms.games.SELECT_OPPONENTS")
                .putExtra("min_players", minPlayers).putExtra("max_players", maxPlayers);
    }

    public PendingResult<InitiateMatchResult> createMatch(GoogleApiClient client, TurnBasedMatchConfig config) {
        return GamesStandIn.createMatch(client, config.invitedPlayerIds, config.autoMatchCriteria);
    }

    public PendingResult<UpdateMatchResult> takeTurn(GoogleApiClient client, String matchId, byte[] matchData,
            String pendingParticipantId) {
        return GamesStandIn.takeTurn(client, matchId, matchData, pendingParticipantId);
    }

    public PendingResult<UpdateMatchResult> finishMatch(GoogleApiClient client, String matchId, byte[] matchData,
            ParticipantResult... results) {
        return GamesStandIn.finishMatch(client, matchId, matchData, results);
    }

    public void dismissMatch(GoogleApiClient client, String matchId) {
        GamesStandIn.dismissMatch(client, matchId);
    }

    public PendingResult<LoadMatchesResult> loadMatchesByStatus(GoogleApiClient client, int[] matchTurnStatuses) {
        return GamesStandIn.loadMatches(client, matchTurnStatuses);
    }

    public void registerMatchUpdateListener(GoogleApiClient client, OnTurnBasedMatchUpdateReceivedListener listener) {
        GamesStandIn.listen(client, listener);
    }
}
