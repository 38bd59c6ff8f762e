// Stand-in for Google Play Games services (not the real library): an invitation to a match
// (its id is the match id).
package com.google.android.gms.games.multiplayer;

public class Invitation {
    private final Participant inviter;
    private final String invitationId;

    public Invitation(Participant inviter, String invitationId) {
        this.inviter = inviter;
        this.invitationId = invitationId;
    }

    public Participant getInviter() {
        return inviter;
    }

    public String getInvitationId() {
        return invitationId;
    }
}
