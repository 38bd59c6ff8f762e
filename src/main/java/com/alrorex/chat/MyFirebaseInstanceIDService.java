package com.alrorex.chat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.alrorex.helper.Util;

/**
 * Receives FCM token refreshes. It keeps the latest token in the static TOKEN and saves it under
 * the key "TOKEN".
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
	
	private String TAG = "@MyFirebaseInstanceIDService";
	 public static String TOKEN = "";
	  // Overriding onTokenRefresh methods, this methods will get call if any changes happens alter token generated
	    // or new got generated
	    @Override
	    public void onTokenRefresh() {
	        // Get updated InstanceID token.
	         TOKEN = FirebaseInstanceId.getInstance().getToken();
	        
	        sendRegistrationToServer(TOKEN);
	    }

	   /**
	     * Stores the token in the local key-value storage.*/
	    private void sendRegistrationToServer(String token) 
	    {
		        // A null token is not saved, so the previously stored one stays in place.
		        if(token == null)
		        	return;
		        
			 Util.getInstance().setKeyValue(this,0,"TOKEN",token);

			  
			     
	    }
	
}
