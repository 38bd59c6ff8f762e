// Stand-in for Google Play Games services (not the real library): a match as one player saw it
// when it was taken; parcels as (match id, viewer id) and is read back from GamesStandIn.
package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.games.GamesStandIn;
import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;

/**
 * A concrete class built by hand here, whereas the library's TurnBasedMatch is an interface whose
 * objects come from the service.
 */
public class TurnBasedMatch implements Parcelable {
    public static final int MATCH_STATUS_AUTO_MATCHING = 0;
    public static final int MATCH_STATUS_ACTIVE = 1;
    public static final int MATCH_STATUS_COMPLETE = 2;
    public static final int MATCH_STATUS_EXPIRED = 3;
    public static final int MATCH_STATUS_CANCELED = 4;

    public static final int MATCH_TURN_STATUS_INVITED = 0;
    public static final int MATCH_TURN_STATUS_MY_TURN = 1;
    public static final int MATCH_TURN_STATUS_THEIR_TURN = 2;
    public static final int MATCH_TURN_STATUS_COMPLETE = 3;

    public static final Creator<TurnBasedMatch> CREATOR = new Creator<TurnBasedMatch>() {
        @Override
        public TurnBasedMatch createFromParcel(Parcel in) {
            return GamesStandIn.match(in.readString(), in.readString());
        }

        @Override
        public TurnBasedMatch[] newArray(int size) {
            return new TurnBasedMatch[size];
        }
    };

    private final String matchId, viewerId;
    private final byte[] data;
    private final int status, turnStatus, autoMatchSlots;
    private final ArrayList<Participant> participants;

    /** participants in joining order: the first is the creator. */
    public TurnBasedMatch(String matchId, String viewerId, byte[] data, int status, int turnStatus,
            int autoMatchSlots, ArrayList<Participant> participants) {
        this.matchId = matchId;
        this.viewerId = viewerId;
        this.data = data == null ? null : data.clone();
        this.status = status;
        this.turnStatus = turnStatus;
        this.autoMatchSlots = autoMatchSlots;
        this.participants = participants;
    }

    public String getMatchId() {
        return matchId;
    }

    public byte[] getData() {
        return data;
    }

    public int getStatus() {
        return status;
    }

    public int getTurnStatus() {
        return turnStatus;
    }

    public String getDescription() {
        return status == MATCH_STATUS_AUTO_MATCHING ? "Waiting for auto-match" : "Turn-based match";
    }

    /**
     * Checks the status alone, while the library also answers false once the match has already
     * been rematched.
     */
    public boolean canRematch() {
        return status == MATCH_STATUS_COMPLETE;
    }

    public String getParticipantId(String playerId) {
        for (Participant p : participants) {
            if (p.getPlayer().getPlayerId().equals(playerId)) {
                return p.getParticipantId();
            }
        }
        return null;
    }

    public String getCreatorId() {
        return participants.get(0).getParticipantId();
    }

    public ArrayList<String> getParticipantIds() {
        ArrayList<String> ids = new ArrayList<>();
        for (Participant p : participants) {
            ids.add(p.getParticipantId());
        }
        return ids;
    }

    /**
     * Gives null for an id not in the match, where the library throws IllegalStateException.
     */
    public Participant getParticipant(String participantId) {
        for (Participant p : participants) {
            if (p.getParticipantId().equals(participantId)) {
                return p;
            }
        }
        return null;
    }

    public int getAvailableAutoMatchSlots() {
        return autoMatchSlots;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(matchId);
        out.writeString(viewerId);
    }
}
