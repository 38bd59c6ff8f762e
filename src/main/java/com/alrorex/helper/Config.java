/*
 * Holds app-wide settings as mutable static fields shared across classes. SettingsDialog uses
 * EXPERTISE_LEVEL as an index from 0 to 2, and the version-check reply can replace APP_ID at
 * runtime.
 */
package com.alrorex.helper;

public class Config {
	public static String URL="https://www.boardgame.example/shologuti/index.php";
	public static String FCM_URL="https://fcm.googleapis.com/fcm/send";
	public static final int DURATION=60, BONUS = 20;
	public static String API_KEY="YOUR_API_KEY";
	public static int VERSION_CODE=42, DATABASE_VERSION = 3;
	public static String EMOJI_NULL_MESSAGE = "Install new version to receive popup emoji";
	public static String APP_ID="", PLAYER_ID="";

	//Setting page
	public static int EXPERTISE_LEVEL=1, PLAY_SOUND=1;

	//Ads
	public static boolean SHOW_AD = true;
}
