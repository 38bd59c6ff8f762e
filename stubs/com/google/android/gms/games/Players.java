// Stand-in for Google Play Games services (not the real library): the client's current player.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

public class Players {
    public Player getCurrentPlayer(GoogleApiClient client) {
        return GamesStandIn.player(client);
    }

    public String getCurrentPlayerId(GoogleApiClient client) {
        return GamesStandIn.player(client).getPlayerId();
    }
}
