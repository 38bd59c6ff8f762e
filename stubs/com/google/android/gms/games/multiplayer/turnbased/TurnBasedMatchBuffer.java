// Stand-in for Google Play Games services (not the real library): loaded matches (count only).
package com.google.android.gms.games.multiplayer.turnbased;

public class TurnBasedMatchBuffer {
    private final int count;

    public TurnBasedMatchBuffer(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
