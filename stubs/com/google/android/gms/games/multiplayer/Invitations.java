// Stand-in for Google Play Games services (not the real library): invitation listener registry.
package com.google.android.gms.games.multiplayer;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.GamesStandIn;

public class Invitations {
    public void registerInvitationListener(GoogleApiClient client, OnInvitationReceivedListener listener) {
        GamesStandIn.listen(client, listener);
    }
}
