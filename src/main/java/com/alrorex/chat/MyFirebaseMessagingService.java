/*
 * Handles incoming Firebase chat messages by reading sender, title and text from the data payload
 * and storing the text locally through Util unless it contains Config.EMOJI_NULL_MESSAGE. It then
 * either posts a system notification or broadcasts to the visible screen. The choice rests on
 * isForeground, which checks two sources against two package names: the top running task and the
 * application's current activity. The notification opens ChatBoxActivity for the sender, while the
 * broadcast uses the top activity's class name as its action.
 */
package com.alrorex.chat;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.dam.indonesia.MyApplication;
import com.dam.indonesia.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.alrorex.helper.Config;
import com.alrorex.helper.Util;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
	private static final String TAG = "MyFirebaseMsgService";

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {

		// These defaults stand only when there is no data payload; with one, each field takes
		// whatever the map holds for its key, which is null if that key is absent.
		String message = "Poke from Sholo Guti";
		String from = "";
		String title = "";

		// Check if message contains a data payload.
		if (remoteMessage.getData().size() > 0) {
			Map<String, String> data = remoteMessage.getData();
			message = data.get("message");
			from = data.get("sender");
			title = data.get("title");
		}


		// Check if message contains a notification payload.
		if (remoteMessage.getNotification() != null) {
			RemoteMessage.Notification notification = remoteMessage.getNotification();
		}

		// Messages carrying the marker are not stored, but they still lead to the notification or
		// broadcast below.
		if (!message.contains(Config.EMOJI_NULL_MESSAGE)) {
			Util.getInstance().insertMessage(this, from, "ME", message, 1);
		}
		// The notification shown in the background uses a fixed title rather than the payload
		// title, which only the foreground broadcast carries.
		if(!this.isForeground("com.dam.indonesia", "com.alrorex.chat")) {
			this.showNotification(from, "GameBoardHandler Notification", message);
		} else {
			this.updateMyActivity(title, message, from);
		}

	}

	private void showNotification(String from, String title, String message){
		Intent intent = new Intent(this, ChatBoxActivity.class);
		intent.putExtra("OPPONENT_PLAYER_ID", from);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT makes each new message overwrite the extras of
		// the earlier PendingIntent, so a tap opens the latest sender.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

		Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.p2_icon)
				.setContentTitle(title)
				.setContentText(message)
				.setAutoCancel(true)
				.setSound(defaultSoundUri)
				.setContentIntent(pendingIntent);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 0 makes each message replace the previous notification instead of stacking
		// a new one.
		notificationManager.notify(0, notificationBuilder.build());
	}

	private void updateMyActivity(String title, String message, String from) {
		try {
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			// The action string is the top activity's class name, so only a receiver registered
			// for that exact name gets the title, message and sender extras. Any failure here is
			// swallowed.
			ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
			Intent intent = new Intent(cn.getClassName());
			intent.putExtra("title", title);
			intent.putExtra("message", message);
			intent.putExtra("sender", from);
			sendBroadcast(intent);
		} catch(Exception e) {
			
		}
	}

	/**
	 * Returns true when either the package of the top running task's activity or the Java package
	 * of MyApplication's current activity contains appPackage or chatPackage as a substring. Each
	 * check sits in its own try, so an exception only leaves that check unmatched.
	 */
	public boolean isForeground(String appPackage, String chatPackage){
		boolean foreground = false;
		try {
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			ComponentName componentInfo = am.getRunningTasks(1).get(0).topActivity;
			String topPackage = componentInfo.getPackageName();
			if(topPackage.contains(appPackage) || topPackage.contains(chatPackage)) {
				foreground = true;
			}
		} catch(Exception e) {

		}

		try {

			// This uses the activity class's Java package, not the app package, so screens under
			// com.alrorex.chat match chatPackage.
			String currentActivityName = ((MyApplication)getApplicationContext()).getCurrentActivity().getClass().getPackage().getName();
			if(foreground || currentActivityName.contains(appPackage) || currentActivityName.contains(chatPackage)) {
				foreground = true;
			}
		} catch(Exception e) {

		}

		return foreground;
	}

}
