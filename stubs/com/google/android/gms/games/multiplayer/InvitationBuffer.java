// Stand-in for Google Play Games services (not the real library): loaded invitations (count only).
package com.google.android.gms.games.multiplayer;

public class InvitationBuffer {
    private final int count;

    public InvitationBuffer(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
