package com.alrorex.chat;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dam.indonesia.R;
import com.dam.indonesia.online.PlayerInfo;
import com.alrorex.helper.DatabaseHelper;
import com.alrorex.helper.Util;

import java.util.Calendar;

/**
 * Dialog form of the chat screen. It cannot be closed by touching outside it or by cancel; only
 * the back key closes it, through an explicit dismiss.
 */
public class ChatBoxDialog extends Dialog implements PopupMenuSelectListener{

	
	private String TAG = "ChatBoxDialog";
	private Context parentContext;
	private ImageView chatMenu;
	private ScrollView chatHistoryScroll;
	private LinearLayout chatHistoryPanel;
	private EditText chatText;
	private PopupMenu popMenu;
	private DatabaseHelper mydb;
	private String myMsg="";
	private PlayerInfo opponent;
	private int numDays=5;
	private LayoutInflater inflater;
	public ChatBoxDialog(Context context) {
		super(context);
		parentContext = context;
       
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);//fullscreen
        setContentView(R.layout.activity_chatbox);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        
        
    	 numDays = 5;
    	 inflater = (LayoutInflater) parentContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	chatMenu = (ImageView) this.findViewById(R.id.chatMenu);
    	chatHistoryScroll = (ScrollView) this.findViewById(R.id.chatHistoryScroll);
     	chatHistoryPanel = (LinearLayout) this.findViewById(R.id.chatHistoryPanel);
     	chatText = (EditText) this.findViewById(R.id.chatText);
     	
    }
	
	/**
	 * Must be called before addNewMessage, since it sets opponent and, through
	 * showExistingMessages, mydb. Views are cleared and listeners rebound on every call.
	 */
	public void showDialog(final PlayerInfo opponent) {
		
		this.opponent = opponent;
		
		chatHistoryPanel.removeAllViews();
       	TextView chatWith = (TextView) this.findViewById(R.id.chatWith);
     	chatWith.setText(opponent.USER_ID);
     	
     	
       	this.findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				
    				myMsg = chatText.getText().toString().trim();
    				if(myMsg.length() > 0){
    					Util.getInstance().insertMessage(parentContext,"ME", opponent.GOOGLE_PLAYER_ID, myMsg, 0);
    					addChat(myMsg, Gravity.RIGHT,Calendar.getInstance());
    					if(opponent.TOKEN != null && !opponent.TOKEN.isEmpty()){
    						Util.getInstance().sendFCMNotification("CHAT-MSG",myMsg, opponent.TOKEN);
    					}
    					myMsg ="";
    					chatText.setText("");
    				}
    				
    			
    			}
    		});
    	 
        this.findViewById(R.id.chatMenu).setOnClickListener(new View.OnClickListener() {
 			
 			@Override
 			public void onClick(View v) 
 			{
 				if(popMenu == null)
 				{
 					popMenu = new PopupMenu(parentContext, ChatBoxDialog.this, chatMenu, new String[]{"Last 7 days","Last 14 days","Last 1 month","Last 3 months","All Message"});
		         
 				}
 				
 				popMenu.togglePopup();

 			  
 	 				
 			}
 		});
    	
    	
		
		// Shown before the history is loaded, so rows are added to a visible window and the posted
		// scroll reaches the last one.
		this.show();
		
		showExistingMessages();
		
	}
	
   
    /**
     * Same loading as the activity: marks messages read, then adds rows within numDays. Any
     * exception is dropped silently and leaves the history partly or wholly empty.
     */
    private void showExistingMessages(){
    	try {
		    	mydb = new DatabaseHelper(parentContext);
		    	mydb.allMeesageRead(opponent.GOOGLE_PLAYER_ID);
				Cursor result = mydb.getMessageByPlayerId(opponent.GOOGLE_PLAYER_ID, numDays );
				String msg;
				Calendar cal = Calendar.getInstance();
				while(result.moveToNext() )
				{
				 msg =  result.getString(4);
				 cal.setTimeInMillis( result.getLong(5) ) ;
				 addChat(msg,result.getString(1).equals("ME")? Gravity.RIGHT: Gravity.LEFT,cal);
				 
				}
				result.close();
			
		} catch (Exception e) {}
    }
    
    /**
     * Entry point for an incoming message while the dialog is open. The message is drawn on the
     * left as received and marked read at once.
     */
    public void addNewMessage(String msg){
    	mydb.allMeesageRead(opponent.GOOGLE_PLAYER_ID);
		addChat(msg,Gravity.LEFT, Calendar.getInstance());
    }
     
	@Override 
	public void onBackPressed() {
		super.onBackPressed();
		// Since the dialog is not cancelable, the base call does not close it; the explicit
		// dismiss is what does.
		try{dismiss();}catch(Exception e){}
	}
	
    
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
	
    		chatHistoryScroll.post(new Runnable() {        
    		    public void run() {
    		    	chatHistoryScroll.fullScroll(ScrollView.FOCUS_DOWN);
    		    }
    		});
    		
    		
      		
		} catch (Exception e) {
		
		}
    	
    }

	/**
	 * Same label-to-days mapping as the activity. "All Message" gives 36500 days, and an unknown
	 * label keeps the previous window.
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
	
 
}
