package com.dam.indonesia.online;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The data a turn carries from one player to the other: the message (an invitation, its
 * acceptance, "MOVING_PATH:..." or "TERMINATE:...") and the number of turns taken.
 */
public class GameData {
    public String data = "";
    public int turnCounter = 0;

    public byte[] persist() {
        try {
            JSONObject json = new JSONObject();
            json.put("data", data);
            json.put("turnCounter", turnCounter);
            return json.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    public static GameData unpersist(byte[] byteArray) {
        GameData gameData = new GameData();
        if (byteArray == null) {
            return gameData;
        }
        try {
            JSONObject json = new JSONObject(new String(byteArray, StandardCharsets.UTF_8));
            gameData.data = json.getString("data");
            gameData.turnCounter = json.getInt("turnCounter");
        } catch (Exception e) {
        }
        return gameData;
    }
}
