// Stand-in for Google Play Games services (not the real library): a player's matches by turn status.
package com.google.android.gms.games.multiplayer.turnbased;

import com.google.android.gms.games.multiplayer.InvitationBuffer;

public class LoadMatchesResponse {
    private final InvitationBuffer invitations;
    private final TurnBasedMatchBuffer myTurn, theirTurn;

    public LoadMatchesResponse(InvitationBuffer invitations, TurnBasedMatchBuffer myTurn, TurnBasedMatchBuffer theirTurn) {
        this.invitations = invitations;
        this.myTurn = myTurn;
        this.theirTurn = theirTurn;
    }

    public InvitationBuffer getInvitations() {
        return invitations;
    }

    public TurnBasedMatchBuffer getMyTurnMatches() {
        return myTurn;
    }

    public TurnBasedMatchBuffer getTheirTurnMatches() {
        return theirTurn;
    }
}
