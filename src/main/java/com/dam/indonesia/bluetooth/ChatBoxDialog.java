/*
 * Shows a chat window for one Bluetooth opponent, backed by the local message database. showDialog
 * sets the opponent, wires the send and menu buttons, shows the dialog and loads the last numDays
 * of history. Sent text is stored with "ME" as sender and passed to the parent activity with a
 * "CHAT-MSG:" prefix. Incoming text from addNewMessage is stored the other way round and marked
 * read. addNewMessage uses the helper created while loading history, so showDialog must run first.
 */
package com.dam.indonesia.bluetooth;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dam.indonesia.R;
import com.alrorex.chat.PopupMenu;
import com.alrorex.chat.PopupMenuSelectListener;
import com.alrorex.helper.DatabaseHelper;
import com.alrorex.helper.Util;

import java.util.Calendar;

public class ChatBoxDialog extends Dialog implements PopupMenuSelectListener {

	private String TAG = "ChatBoxDialog";
	private String myMsg = "";
	private ImageView chatMenu;
	private EditText chatText;
	private ScrollView chatHistoryScroll;
	private LinearLayout chatHistoryPanel;
	private PopupMenu popMenu;
	private LayoutInflater inflater;
	private DatabaseHelper mydb;
	/**
	 * History window in days; starts at 5 and is changed from the popup menu.
	 */
	private int numDays = 5;
	/**
	 * Empty until showDialog; while empty, sent messages are stored locally but not transmitted.
	 */
	private String OPPONENT_PLAYER_ID = "";
	private PlayBluetoothActivity parent;

	public ChatBoxDialog(final PlayBluetoothActivity context) {
		super(context);
		parent = context;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_chatbox);

		// Not cancelable, so closing relies on the onBackPressed override calling dismiss.
		setCanceledOnTouchOutside(false);
		setCancelable(false);
		numDays = 5;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		chatMenu = (ImageView) findViewById(R.id.chatMenu);
		chatHistoryScroll = (ScrollView) findViewById(R.id.chatHistoryScroll);
		chatHistoryPanel = (LinearLayout) findViewById(R.id.chatHistoryPanel);
		chatText = (EditText) findViewById(R.id.chatText);
	}

	public void showDialog(final String chatWith) {
		OPPONENT_PLAYER_ID = chatWith;
		// Clearing old rows keeps reopening the dialog from duplicating the history.
		chatHistoryPanel.removeAllViews();
		((TextView) findViewById(R.id.chatWith)).setText(chatWith);
		findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Whitespace-only input is ignored; a real message is stored and shown on the
				// right before being sent.
				myMsg = chatText.getText().toString().trim();
				if (myMsg.length() > 0) {
					Util.getInstance().insertMessage(parent, "ME", OPPONENT_PLAYER_ID, myMsg, 0);
					addChat(myMsg, Gravity.RIGHT, Calendar.getInstance());
					Log.i(TAG, "OPPONENT_PLAYER_ID: " + OPPONENT_PLAYER_ID);
					if (OPPONENT_PLAYER_ID != null && !OPPONENT_PLAYER_ID.isEmpty())
						parent.sendMessage("CHAT-MSG:" + myMsg);
					myMsg = "";
					chatText.setText("");
				}
			}
		});

		findViewById(R.id.chatMenu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The menu is built on the first tap and reused after that.
				if (popMenu == null)
					popMenu = new PopupMenu(parent, ChatBoxDialog.this, chatMenu, new String[] { "Last 7 days",
							"Last 14 days", "Last 1 month", "Last 3 months", "All Message" });
				popMenu.togglePopup();
			}
		});

		show();
		showExistingMessages();
	}

	private void showExistingMessages() {
		try {
			Log.i(TAG, "OPPONENT_PLAYER_ID: " + OPPONENT_PLAYER_ID);
			mydb = new DatabaseHelper(parent);
			// Marks every message from this opponent as read before listing them.
			mydb.allMeesageRead(OPPONENT_PLAYER_ID);

			final Cursor result = mydb.getMessageByPlayerId(OPPONENT_PLAYER_ID, numDays);
			final Calendar cal = Calendar.getInstance();
			while (result.moveToNext()) {
				// Column 4 holds the text, column 5 the time in milliseconds and column 1 the
				// sender; "ME" rows align right, all others left.
				final String msg = result.getString(4);
				// One Calendar is reused for every row, because addChat turns it into text at
				// once.
				cal.setTimeInMillis(result.getLong(5));
				addChat(msg, result.getString(1).equals("ME") ? Gravity.RIGHT : Gravity.LEFT, cal);
			}
			result.close();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public void addNewMessage(final String msg) {
		// Sender and receiver are the reverse of the send path: the opponent sends and "ME"
		// receives.
		Util.getInstance().insertMessage(parent, OPPONENT_PLAYER_ID, "ME", msg, 0);
		mydb.allMeesageRead(OPPONENT_PLAYER_ID);
		addChat(msg, Gravity.LEFT, Calendar.getInstance());
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		try {
			this.dismiss();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressLint("InflateParams")
	private void addChat(final String msg, final int align, final Calendar cal) {
		try {
			final View convertView = inflater.inflate(R.layout.dialog_chatbox_row, null);
			final TextView chatMessage = (TextView) convertView.findViewById(R.id.chatMessage);
			chatMessage.setText(msg);

			final TextView chatTime = (TextView) convertView.findViewById(R.id.chatTime);
			chatTime.setText(Util.getInstance().date2DateTime(cal));

			final LinearLayout messagePanel = (LinearLayout) convertView.findViewById(R.id.messagePanel);

			messagePanel.setGravity(align);
			// Only right-aligned (own) messages get this background; left rows keep the layout
			// default.
			if (align == Gravity.RIGHT)
				messagePanel.setBackgroundResource(R.drawable.in_message_bg);
			((LinearLayout) convertView).setGravity(align);
			chatHistoryPanel.addView(convertView);

			// Scrolling is posted so it runs after layout has measured the new row, landing on the
			// newest message.
			chatHistoryScroll.post(new Runnable() {
				@Override
				public void run() {
					chatHistoryScroll.fullScroll(View.FOCUS_DOWN);
				}
			});
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPopupMenuSelectListener(final String item) {
		try {
			// Maps the label to a day count, e.g. "Last 3 months" gives 92 and "All Message" gives
			// 36500; an unmatched label keeps the old value but still reloads.
			if (item.equals("Last 7 days"))
				numDays = 7;
			else if (item.equals("Last 10 days"))
				numDays = 10;
			else if (item.equals("Last 14 days"))
				numDays = 14;
			else if (item.equals("Last 1 month"))
				numDays = 30;
			else if (item.equals("Last 3 months"))
				numDays = 92;
			else if (item.equals("All Message"))
				numDays = 36500;
			chatHistoryPanel.removeAllViews();
			showExistingMessages();
		} catch (final Exception e) {
		}
	}
}
