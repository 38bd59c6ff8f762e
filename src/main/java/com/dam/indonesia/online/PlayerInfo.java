package com.dam.indonesia.online;

/**
 * What the game knows of one player: the Play Games player and participant ids, the display
 * name, the push token and the player number (1 or 2) on the board.
 */
public class PlayerInfo {
    public String GOOGLE_PLAYER_ID = null;
    public String PARTICIPANT_ID = null;
    public String USER_ID = null;
    public String TOKEN = null;
    public int PLAYER_ID = 0;
}
