/*
 * Singleton that asks the server whether a newer app version exists and offers an update. trigger
 * stores the context, resolves a store address and sends a versioncheck request with itself as the
 * callback. onRequestCallBack may save a new app id and, when the reply's update field is YES,
 * shows a consent dialog. The user's answer comes back to onActionCompleted, which opens the store
 * address on "Update".
 */
package com.alrorex.helper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import org.json.JSONObject;

public class AppUpdater implements RequestCallBackListener,CustomListener {
	private String TAG="AppUpdater";
	private boolean showUpdater = true;
	private Context context;
	private String uri = null;
	
	private AppUpdater(){
		
	}
	
	private static AppUpdater instance = new AppUpdater();
	
	public static AppUpdater getInstance(){
		return instance;
	}
	
	public void trigger(Context context){
		// Once the user has answered the update dialog, showUpdater is false and later triggers on
		// this instance do nothing.
		if(showUpdater){
		
		this.context = context;
		int v = 43;
		try{
			uri = Util.getInstance().getGooglePlayStoreUrl(context);
		}catch(Exception ee){
			// When the helper throws, a market address is built from the package name instead.
			String appPackageName = context.getPackageName(); // getPackageName() from Context or Activity object
			try {
			    uri = "market://details?id=" + appPackageName;
			} catch (ActivityNotFoundException anfe) {
				uri = "https://play.google.com/store/apps/details?id=" + appPackageName;
			}
		}
		if(uri!=null){
		try{
			String params[] = new String[]{"action", "version", "app_id"};
			String values[] = new String[]{"versioncheck", ""+v, Config.APP_ID};
			Util.getInstance().httpRequest(params, values, AppUpdater.this, null);
			}catch(Exception ie){
			}
		}
	}
	}
	
	public void onRequestCallBack(String callBackType, JSONObject response){
		if(response!=null){
			try{
				if(!response.isNull("app_id")){
					String appId = response.getString("app_id");
					if(!appId.equals(Config.APP_ID)){
						Config.APP_ID=appId;
						Util.getInstance().setKeyValue(context, 0, "APP_ID", appId);
					}	
				}
				// getString throws if update is missing, and the catch then only prints the stack
				// trace, with no dialog shown.
				if(response.getString("update").equals("YES")){
					String message = response.getString("message");
					if(!response.isNull("uri")){
						String newUri = response.getString("uri");
						// A server-supplied uri replaces the current one only when its scheme is
						// market, http or https.
						if(!uri.equals(newUri) && isStoreUri(newUri)){
							uri=newUri;
						}
					}					
					Util.getInstance().showConsentDialog(context, "Update App", message, "Later", "Update", this);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	private boolean isStoreUri(String value){
		if(value==null){
			return false;
		}
		String scheme = Uri.parse(value.trim()).getScheme();
		return scheme!=null && (scheme.equalsIgnoreCase("market")
				|| scheme.equalsIgnoreCase("https")
				|| scheme.equalsIgnoreCase("http"));
	}

	public void onActionCompleted(Object item) {
		// Any answer, including Later, turns the updater off, and only the Update label opens the
		// store.
		showUpdater=false;
		if(item!=null && item.toString().equals("Update")){
			try{
				context.startActivity(new Intent(Intent.ACTION_VIEW, 
					    Uri.parse(uri)));
				
			}catch(Exception ae){
				Toast.makeText(context, "Sorry, something goes wrong.", Toast.LENGTH_LONG).show();
			}
		}
		
	}
}
