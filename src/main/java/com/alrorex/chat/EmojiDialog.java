/*
 * Shows a 5-row grid of 20 emoji images; tapping one sends its emoticon text over FCM to an online
 * opponent, or over Bluetooth through the play activity, then closes the dialog.
 * getEmojiIdentifier maps a received emoticon back to its raw image resource.
 */
package com.alrorex.chat;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dam.indonesia.R;
import com.dam.indonesia.bluetooth.PlayBluetoothActivity;
import com.dam.indonesia.online.PlayerInfo;
import com.alrorex.helper.Config;
import com.alrorex.helper.Util;

public class EmojiDialog extends Dialog{

	

	
	private Activity parent;
	private LinearLayout rows[] = new LinearLayout[5];
	
	private ImageView emojis[] = new ImageView[20];
	/**
	 * emojiCodes and emojiChars are parallel by index: entry i names the raw image and the
	 * emoticon text for the same emoji.
	 */
	private String emojiCodes[] = new String[]{"1f642","1f600","1f641","1f622","1f61b","1f607","1f608","1f633","1f609","1f62f","1f611","1f621","1f618","263a","1f913","1f60e","1f623","1f44d","1f615","1f60d"};
	private String emojiChars[] = new String[]{":)",":D",":(",":'(",":P","O:)","3:)","o.O",";)",":O","-_-",">:O",":*","^_^","8-)","8|",">:(","(y)",":/",":3"};
	private String TAG = "@EmojiDialog";
	
	private PlayerInfo opponent = null;
	
	public EmojiDialog(Activity activity) {
		super(activity);
		
		parent = activity;
		
		 this.requestWindowFeature(Window.FEATURE_NO_TITLE);//fullscreen
		
	}
	
	/**
	 * Each call sets the layout again, so fresh rows are looked up and all 20 images are rebuilt.
	 */
	public void showEmojiDialog(PlayerInfo opponent, final PlayBluetoothActivity blueToothParent)
	{
		
		this.opponent = opponent;
		
		this.setContentView(R.layout.dialog_emoji);
		
		
		this.rows[0] = (LinearLayout) this.findViewById(R.id.row_0);
		this.rows[1] = (LinearLayout) this.findViewById(R.id.row_1);
		this.rows[2] = (LinearLayout) this.findViewById(R.id.row_2);
		this.rows[3] = (LinearLayout) this.findViewById(R.id.row_3);
		this.rows[4] = (LinearLayout) this.findViewById(R.id.row_4);
					
		// One shared params object with weight 1 makes the four images in a row share its width
		// equally.
		final LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		p.weight = 1;
		int identifier = 0;
		for( int i=0; i<emojis.length; i++ )
		{
			
			emojis[i] = new ImageView(parent);
			
			try {
				
				// Looks up a raw resource named "e" plus the code; getIdentifier returns 0 when
				// none exists, and the image is then left empty.
				identifier = parent.getResources().getIdentifier("e"+emojiCodes[i], "raw", parent.getPackageName());
				if(identifier > 0){
					emojis[i].setImageResource(identifier);
				}
				
			} catch (Exception e) {
		
				e.printStackTrace();
			}
			
			emojis[i].setLayoutParams(p);
			emojis[i].setPadding(40, 40, 40, 40);
			emojis[i].setBackgroundResource( R.drawable.button_level_selector);
			// The id encodes the array index so the click handler can recover it, e.g. id 1005
			// gives index 5.
			emojis[i].setId(i + 1000);
		
			emojis[i].setClickable(true);
			emojis[i].setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					
					try {
						String emojiMsg = emojiChars[view.getId() - 1000] + "\n" + Config.EMOJI_NULL_MESSAGE; 
						// An opponent takes priority over Bluetooth; if both are null nothing is
						// sent but the dialog still closes.
						if(EmojiDialog.this.opponent != null)
						{
							Util.getInstance().sendFCMNotification("CHAT-MSG", emojiMsg, EmojiDialog.this.opponent.TOKEN);
						}
						else if(blueToothParent != null)
						{
							blueToothParent.sendMessage("CHAT-MSG:"+emojiMsg);
						}
						onBackPressed();
					
					} catch (Exception e) {}
				
				}
			});
			// Integer division places four images per row, e.g. i = 0..3 go to row 0 and i = 19 to
			// row 4.
			rows[i/4].addView( emojis[i]);
			
		}

		this.show();
		
	}
	
	/**
	 * Returns -1 when no emoticon matches and 0 when one matches but its raw resource is missing.
	 */
	public int getEmojiIdentifier(String msg){
		int identifier = -1;
		for( int i=0; i<emojis.length; i++ )
		{
			if(emojiChars[i].equals(msg)){
				identifier = parent.getResources().getIdentifier("e"+emojiCodes[i], "raw", parent.getPackageName());
				break;
			}
		}
		return  identifier;
	}
	@Override 
	public void onBackPressed() {
		super.onBackPressed();
		 dismiss();
		
	}
	
   
}
