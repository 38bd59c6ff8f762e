// Stand-in for Google Play Games services (not the real library): a participant's outcome in a match.
package com.google.android.gms.games.multiplayer;

public class ParticipantResult {
    private final String participantId;
    private final int result, placing;

    public ParticipantResult(String participantId, int result, int placing) {
        this.participantId = participantId;
        this.result = result;
        this.placing = placing;
    }
}
