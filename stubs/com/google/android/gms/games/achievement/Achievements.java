// Stand-in for Google Play Games services (not the real library): achievements kept by GamesStandIn.
package com.google.android.gms.games.achievement;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.GamesStandIn;

public class Achievements {
    public void unlock(GoogleApiClient client, String id) {
        GamesStandIn.unlock(client, id);
    }
}
