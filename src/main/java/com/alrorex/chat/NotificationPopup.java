/*
 * Shows a title-less, cancelable dialog listing one row per sender, with how many stored messages
 * match _isread=1 and _recipient='ME' and that sender's latest message. Each initialization
 * queries the local database through DatabaseHelper. It then posts the sender ids to Config.URL in
 * the background to fetch names and tokens, and fills the list only when they arrive. Tapping a
 * row calls Util.handleNotification with the anchor view, opens ChatBoxActivity for that sender
 * and dismisses the dialog.
 */
package com.alrorex.chat;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dam.indonesia.R;
import com.alrorex.helper.DatabaseHelper;
import com.alrorex.helper.Config;
import com.alrorex.helper.JSONParser;
import com.alrorex.helper.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class NotificationPopup extends Dialog {
	private Context parentContext;
	private ListView notificationsListView;
	private LayoutInflater layoutInflater;
	private TextView anchorView;
	private String TAG = "@NotificationPopup";

	public NotificationPopup(Context context, TextView anchorView) {
		super(context);
		this.parentContext = context;
		this.anchorView = anchorView;
        // Android rejects window features requested after content is added, so this must come
        // before initPopup calls setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setCanceledOnTouchOutside(true);
        this.setCancelable(true);
        layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.initPopup();
	}

	@SuppressLint("InflateParams")
	private void initPopup() {
        // Setting the content again on each init replaces the views, which is why the list
        // reference is looked up again below.
        this.setContentView(R.layout.popup);
		notificationsListView = (ListView) this.findViewById(R.id.popup_list);
		notificationsListView.setDivider(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{Color.DKGRAY, Color.DKGRAY, Color.DKGRAY}));
		notificationsListView.setDividerHeight(1);
        this.listNotifications();
	}
	
	/**
	 * The content is rebuilt and the data reloaded before every show so counts are current; a call
	 * while the dialog is showing only dismisses it.
	 */
	public void togglePopup() {
		try {
			if(!this.isShowing()) {
				this.initPopup();
				this.show();
			} else {
				this.dismiss();
			}
		} catch(Exception e) {
			
		}
	}
	
	private void listNotifications() {
		ArrayList<Notification> notificationList = new ArrayList<Notification>();
		HashMap<String, Notification> notificationListPendingNames = new HashMap<String, Notification>();
		
		final ArrayList<String> ids = new ArrayList<String>();
		try{
			DatabaseHelper mydb = new DatabaseHelper(this.parentContext);
			// GROUP BY gives one row per sender, and its COUNT is the number shown in brackets
			// after the name.
			Cursor senderCursor = mydb.execute("SELECT _sender, COUNT(_sender) FROM message_table WHERE _isread=1 AND _recipient='ME' GROUP BY _sender");

			while(senderCursor.moveToNext()) {
				Notification notificationItem = new NotificationPopup.Notification();
				notificationItem.fromPlayer = senderCursor.getString(0);
				notificationItem.count = senderCursor.getInt(1);
				// Sender ids come from remote messages, so quotes are escaped before building the query
				String escapedSender = notificationItem.fromPlayer == null ? null : notificationItem.fromPlayer.replace("'", "''");
				// The latest message is picked by _at alone, without the read or recipient filter
				// used for the count.
				Cursor messageCursor = mydb.execute("SELECT _message, _at FROM message_table WHERE _sender='" + escapedSender + "' ORDER BY _at DESC LIMIT 1");
				if(messageCursor.moveToNext()) {
					notificationItem.message = messageCursor.getString(0);
					notificationItem.time = messageCursor.getLong(1);
				}
				messageCursor.close();
				// A null sender is counted by the query but left out, because the name lookup and
				// the map are keyed by id.
				if(notificationItem.fromPlayer!=null) { 
					ids.add(notificationItem.fromPlayer);
					notificationListPendingNames.put(notificationItem.fromPlayer, notificationItem);
				}
			}
			senderCursor.close();
			mydb.close();
		}catch(Exception e){

		}
		// With no senders the empty list is shown at once and no request is made.
		if(ids.size()==0) {
			notificationsListView.setAdapter(new NotificationListAdapter(parentContext, R.layout.popup_notification_row, notificationList));
		} else {
			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... param) {
					String msg = null;
					try {
						JSONParser jParser = new JSONParser();
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("action", "player_names"));
						// The ids go in ArrayList.toString form, for example ids 12 and 40 become
						// "[12, 40]".
						params.add(new BasicNameValuePair("ids", ids.toString()));

						JSONObject jObj = jParser.makeHttpRequest(Config.URL, "POST", params);
						// Only success==1 yields the info string; any other value or an exception
						// returns null, and then onPostExecute sets no adapter.
						if(jObj.getInt("success")==1) {
							msg = jObj.getString("info");
						}
					}catch(Exception e){

					}
					return msg;
				}

				@Override
				protected void onPostExecute(String msg) {
					if(msg!=null) {
						try {
							JSONObject json = new JSONObject(msg);
							for(int i=0;i<ids.size();i++) {
								// The info string is read as a JSON object keyed by sender id with
								// "name;token" values. A missing id, or a value without ';' so
								// that info[1] throws, keeps that sender off the list.
								if(!json.isNull(ids.get(i))) {
									try {
										Notification p = notificationListPendingNames.get(ids.get(i));
										String[] info = json.getString(ids.get(i)).split(";");
										p.fromName = info[0];
										p.fromToken = info[1];
										// Rows keep the order of ids, which is the order the
										// sender query returned.
										notificationList.add(p);
									} catch(Exception e) {

									}
								}
							}
						}catch(Exception e){

						}
						notificationsListView.setAdapter(new NotificationListAdapter(parentContext, R.layout.popup_notification_row, notificationList));
						notificationsListView.invalidate();
						notificationsListView.invalidateViews();
					}
				}
			}.execute(null, null, null);

		}
		// This runs right after the task starts, before any server result, so it only redraws what
		// is set so far.
		notificationsListView.invalidate();
		notificationsListView.invalidateViews();
	}
	
	private class NotificationListAdapter extends ArrayAdapter<Notification> {
		private ArrayList<Notification> notificationList;
		/**
		 * One holder field is shared and reassigned on every getView call, so it is valid only
		 * within that call.
		 */
		private ViewHolder viewHolder;
		public NotificationListAdapter(Context context, int textViewResourceId, ArrayList<Notification> notificationList) {
			super(context, textViewResourceId, notificationList);
			this.notificationList = notificationList;
		}
		
		@SuppressLint("InflateParams")
		public View getView(final int position, View convertView, ViewGroup parentViewGroup) {
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.popup_notification_row, null);
				viewHolder = new ViewHolder();
				viewHolder.fromName = (TextView)convertView.findViewById(R.id.fromName);
				viewHolder.notificationMessage = (TextView)convertView.findViewById(R.id.notificationMessage);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)convertView.getTag();
			}
			
			
			if (notificationList.size()>0 && notificationList.get(position) != null) {
				try {
					Notification sn = notificationList.get(position);
					// For a sender named X with a count of 3 the row reads "X (3)"; GROUP BY rows
					// count at least 1, so the suffix shows.
					viewHolder.fromName.setText(sn.fromName+(sn.count>0?" ("+sn.count+")":""));
					viewHolder.notificationMessage.setText(sn.message);
					// The row id holds its position so the click handler can find its item;
					// recycled rows get a new id and listener here.
					convertView.setId(position);
					convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Notification notification = notificationList.get(v.getId());
							Util.getInstance().handleNotification(parentContext, anchorView);
							Intent i = new Intent(parentContext, ChatBoxActivity.class);
		        			i.putExtra("OPPONENT_PLAYER_ID", notification.fromPlayer);
		        			i.putExtra("OPPONENT_NAME", notification.fromName);
		        			i.putExtra("OPPONENT_TOKEN", notification.fromToken);
		        			// NEW_TASK lets the start work when parentContext is not an Activity
		        			// context.
		        			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        			parentContext.startActivity(i);
		        			NotificationPopup.this.dismiss();
						}
					});	
				} catch(Exception e) {

				}
			}

			return convertView;
		}
		
		private class ViewHolder {
			TextView fromName;
			TextView notificationMessage;
		}
	}
	
	/**
	 * Holds one row's data: the sender id, its resolved name and token, the latest message and its
	 * _at value, and the matching row count.
	 */
	private class Notification {
		String fromName = null;
		String fromPlayer = null;
		String fromToken = null;
		String message = null;
		long time = 0;
		int count = 0;
	}
}
