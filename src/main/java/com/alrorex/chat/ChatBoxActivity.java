package com.alrorex.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dam.indonesia.MyApplication;
import com.dam.indonesia.R;
import com.dam.indonesia.online.PlayerInfo;
import com.alrorex.helper.DatabaseHelper;
import com.alrorex.helper.RequestCallBackListener;
import com.alrorex.helper.Util;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * Chat screen for one opponent. History comes from the local database, incoming messages arrive by
 * broadcast while the screen is resumed, and sent messages are stored locally and then pushed
 * through FCM.
 */
public class ChatBoxActivity extends Activity implements PopupMenuSelectListener, RequestCallBackListener{

	private ProgressDialog progressDialog;
	private String TAG = "@ChatBoxActivity";
	private ImageView chatMenu;
	private ScrollView chatHistoryScroll;
	private LinearLayout chatHistoryPanel;
	private EditText chatText;
	private MyApplication mMyApp;
	private PopupMenu popMenu;
	private DatabaseHelper mydb;
	private String myMsg="";
	private PlayerInfo otherPlayer;
	private int numDays=5;
	private LayoutInflater inflater;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_chatbox);
        mMyApp = (MyApplication) this.getApplicationContext();
    	otherPlayer = new PlayerInfo();
    
    	Intent intent = getIntent();
		// Only the player id is needed. The name and token may be missing, and init fetches them
		// from the backend in that case.
		otherPlayer.GOOGLE_PLAYER_ID = intent.getStringExtra("OPPONENT_PLAYER_ID");
		otherPlayer.USER_ID = intent.getStringExtra("OPPONENT_NAME");
		otherPlayer.TOKEN = intent.getStringExtra("OPPONENT_TOKEN");
	
    }
    
    /**
     * Called from onResume, not onCreate. Every resume therefore shows a new progress dialog,
     * reattaches the listeners and reloads the history from scratch.
     */
    private void init(){
    	 
    	
    	 progressDialog = Util.getInstance().showProgress(this, "Loading...");
    	 
    	 // Resets the window to 5 days on each resume, so a period picked from the menu lasts only
    	 // until the screen is paused.
    	 numDays = 5;
    	 inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	chatMenu = (ImageView) this.findViewById(R.id.chatMenu);
    
      	chatHistoryScroll = (ScrollView) this.findViewById(R.id.chatHistoryScroll);
     	chatHistoryPanel = (LinearLayout) this.findViewById(R.id.chatHistoryPanel);
     	chatText = (EditText) this.findViewById(R.id.chatText);
     	TextView chatWith = (TextView) this.findViewById(R.id.chatWith);
     	chatWith.setText("Chat with "+otherPlayer.USER_ID);
     	
     	
       	this.findViewById(R.id.btnSend).setOnClickListener(new OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				
    				myMsg = chatText.getText().toString().trim();
    				
    				// Because of the trim, input of only whitespace is never stored or sent.
    				if(myMsg.length() > 0){
    					// Stored before the push is attempted, so the message is kept and shown
    					// even when no token is known.
    					Util.getInstance().insertMessage(ChatBoxActivity.this,"ME", otherPlayer.GOOGLE_PLAYER_ID, myMsg, 0);
    					addChat(myMsg, Gravity.RIGHT,Calendar.getInstance());
    					if(otherPlayer.TOKEN != null && !otherPlayer.TOKEN.isEmpty()){
    						Util.getInstance().sendFCMNotification("CHAT-MSG",myMsg, otherPlayer.TOKEN);
    					}
    					myMsg ="";
    					chatText.setText("");
    				}
    				
    			
    			}
    		});
    	 
        this.findViewById(R.id.chatMenu).setOnClickListener(new OnClickListener() {
 			
 			@Override
 			public void onClick(View v) 
 			{
 				// Created once on first tap and reused afterwards; togglePopup opens or closes it.
 				if(popMenu == null)
 				{
 					popMenu = new PopupMenu(ChatBoxActivity.this, ChatBoxActivity.this, chatMenu, new String[]{"Last 7 days","Last 14 days","Last 1 month","Last 3 months","All Message"});
		         
 				}
 				
 				popMenu.togglePopup();

 			  
 	 				
 			}
 		});
      
       	 // Cleared first so rows are not duplicated when init runs again on a later resume.
       	 chatHistoryPanel.removeAllViews();
       	 showExistingMessages();
       	
       	// Backend lookup only when the token or name is missing. The progress dialog is then
       	// closed in onRequestCallBack; otherwise it is closed right here.
       	if(otherPlayer.TOKEN == null || otherPlayer.TOKEN.isEmpty()  || otherPlayer.USER_ID == null || otherPlayer.USER_ID.isEmpty() )
         {  
       		 Util.getInstance().httpRequest(new String[]{"action","opponentid"}, new String[]{"player_token",otherPlayer.GOOGLE_PLAYER_ID}, this,"IMPORT_PLAYER_ID") ;
       	 }
       	else{
       		progressDialog.dismiss();
       	}
       	
    }
    
    /**
     * Marks all of the opponent's messages as read, then adds one row per stored message within
     * numDays. Column 1 is the sender ("ME" for own messages), 4 the text and 5 the time in
     * milliseconds. Any exception leaves the panel partly or wholly empty.
     */
    private void showExistingMessages(){
    	try {
		    	mydb = new DatabaseHelper(this);
		    	mydb.allMeesageRead(otherPlayer.GOOGLE_PLAYER_ID);
				Cursor result = mydb.getMessageByPlayerId(otherPlayer.GOOGLE_PLAYER_ID, numDays );
				String msg;
				// One Calendar serves every row. addChat turns it into text before the next row
				// changes it.
				Calendar cal = Calendar.getInstance();
				while(result.moveToNext() )
				{
				 msg =  result.getString(4);
				 cal.setTimeInMillis( result.getLong(5) ) ;
				 addChat(msg,result.getString(1).equals("ME")? Gravity.RIGHT: Gravity.LEFT,cal);
				 
				}
				result.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    }
    
     
    /**
     * Adds one message row. Own messages are aligned right and use in_message_bg; received ones
     * are aligned left with the layout's default background.
     */
    @SuppressLint("InflateParams") private void addChat(String msg, int align, Calendar cal )
    {
    	try {
    		
    		View convertView = inflater.inflate(R.layout.dialog_chatbox_row, null);
    		((TextView) convertView.findViewById(R.id.chatMessage)).setText(msg);
    		((TextView) convertView.findViewById(R.id.chatTime)).setText(Util.getInstance().date2DateTime(cal));
    		LinearLayout messagePanel  = ((LinearLayout) convertView.findViewById(R.id.messagePanel));
    		LinearLayout mainPanel  = ((LinearLayout)  convertView); 
    		messagePanel.setGravity(align);
    		if(align == Gravity.RIGHT)
    		{
    			messagePanel.setBackgroundResource(R.drawable.in_message_bg);
    		}
    		mainPanel.setGravity(align);
    		chatHistoryPanel.addView(convertView);
	
    		// Posted so the scroll runs after the new row is laid out; scrolling at once would
    		// stop short of it.
    		chatHistoryScroll.post(new Runnable() {        
    		    public void run() {
    		    	chatHistoryScroll.fullScroll(ScrollView.FOCUS_DOWN);
    		    }
    		});
    		
    		
      		
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    }

    
  
	/**
	 * Maps a menu label to a day window and reloads. "All Message" gives 365 * 100 = 36500 days.
	 * An unknown label keeps the previous window but still reloads.
	 */
	@Override
	public void onPopupMenuSelectListener(String item) 
	{
		try {
			if(item.equals("Last 7 days"))
			{
				numDays = 7;
			}
			else if(item.equals("Last 10 days"))
			{
				numDays = 10;
			}
			else if(item.equals("Last 14 days"))
			{
				numDays = 14;
			}
			else if(item.equals("Last 1 month"))
			{
				numDays = 30;
				
			}
			else if(item.equals("Last 3 months"))
			{
				numDays = 92;
			}
			else if(item.equals("All Message"))
			{
				numDays = 365 *100 ;//set for 100 years
			}
			chatHistoryPanel.removeAllViews();
			showExistingMessages();
		} 
		catch (Exception e) 
		{
			
		}
		
	}
	
	/**
	 * The progress dialog is closed whether or not jobj is null, so a failed lookup does not leave
	 * it on screen.
	 */
	@Override
	public void onRequestCallBack(String callBackType, JSONObject jobj) 
	{

		if(jobj != null)
		{
			switch (callBackType) 
		            
		    {
		    case "IMPORT_PLAYER_ID":  //User name get from backend with player id 
					try
					{
						
						// A missing "name" key throws after the token is already set, so the token
						// can change while the name stays unchanged.
						otherPlayer.TOKEN = jobj.getString("token");
						otherPlayer.USER_ID = jobj.getString("name");
						((TextView) this.findViewById(R.id.chatWith)).setText("Chat with "+otherPlayer.USER_ID);
					
					}catch(Exception e){}
					
					break;
		                  
		    default: break;
		    }
					
		}
		try
		{
			if(progressDialog.isShowing())
			progressDialog.dismiss();
			
		}catch(Exception e){}
		
	}

	/**
	 * The receiver is registered here and removed on pause, so incoming messages are only drawn
	 * while the screen is in front.
	 */
	@Override
    protected void onResume() 
    {
            super.onResume();
            mMyApp.setCurrentActivity(this);
            IntentFilter messageFilter = new IntentFilter("com.alrorex.chat.ChatBoxActivity");
            // From Android 13 registerReceiver needs an export flag; RECEIVER_NOT_EXPORTED limits
            // it to broadcasts from this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    this.registerReceiver(mMessageReceiver, messageFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                    this.registerReceiver(mMessageReceiver, messageFilter);
            }
            this.init();
            
    }
	/**
	 * Clears the application's current activity only if it is still this one, so an activity that
	 * already took over in its own onResume keeps its entry.
	 */
	private void clearReferences()
    {
            Activity currActivity = mMyApp.getCurrentActivity();
            if (this.equals(currActivity))
                    mMyApp.setCurrentActivity(null);
    }
	
	
	@Override 
	public void onBackPressed() 
	{
		super.onBackPressed();
		
		this.onDisplayHide();
	}

	/**
	 * Back, pause, stop and destroy all call this. After the first call the receiver is no longer
	 * registered, and the exception from unregistering again is swallowed.
	 */
	private void onDisplayHide() {
		try{unregisterReceiver(mMessageReceiver);}catch(Exception e){}
		
	}
	 @Override
     protected void onPause() 
     {
    		 clearReferences();
    		 super.onPause();
    		 this.onDisplayHide();
     }
	 @Override
     protected void onStop() 
     {    		 
    		 super.onStop();
    		 this.onDisplayHide();
     }
     
    
     @Override
     public void onDestroy()
     {
             clearReferences();
             super.onDestroy();
             this.onDisplayHide();
     }
     
     
   
 private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) 
	        {
	           
	       	 String player_id = intent.getExtras().getString("sender") ;
				intent.getStringExtra("title");
				 String message = intent.getStringExtra("message");
				 // Messages from other senders are ignored here. Matching ones are marked read at
				 // once so they do not count as unread while shown.
				 if(player_id.equals(otherPlayer.GOOGLE_PLAYER_ID))
					{
						mydb.allMeesageRead(otherPlayer.GOOGLE_PLAYER_ID);
						addChat(message,Gravity.LEFT, Calendar.getInstance());
					}
	        }
	};
	
	 
}
