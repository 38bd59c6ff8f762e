// Stand-in for Google Play Games services (not the real library): a player's seat in a match.
package com.google.android.gms.games.multiplayer;

import com.google.android.gms.games.Player;

public class Participant {
    private final String participantId;
    private final Player player;

    public Participant(String participantId, Player player) {
        this.participantId = participantId;
        this.player = player;
    }

    public String getParticipantId() {
        return participantId;
    }

    public String getDisplayName() {
        return player.getDisplayName();
    }

    public Player getPlayer() {
        return player;
    }
}
