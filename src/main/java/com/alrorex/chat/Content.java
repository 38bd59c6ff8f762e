/*
 * Holds a push payload: a recipient id and a data map carrying sender, message and title, with
 * toString for logging.
 */
package com.alrorex.chat;

import com.alrorex.helper.Config;

import java.util.HashMap;
import java.util.Map;

public class Content
{
	private String to;
	private Map<String,String> data;
	public void addRecipientId(String rcipientId) 
	{
		to = rcipientId;
	}

	/**
	 * The map is created on the first call and reused, so later calls overwrite the same three
	 * keys.
	 */
	public void createData(String title, String message) {
		if(data == null)
			data = new HashMap<String, String>();
		
		data.put("sender",Config.PLAYER_ID );
		data.put("message", message);
		data.put("title", title);
		
	}
	@Override
	public String toString() {
		return "Content [to=" + to + ", data=" + data + "]";
	}
	
}
