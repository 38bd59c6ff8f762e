package com.dam.indonesia;

import android.app.Activity;
import android.app.Application;

/**
 * The application class. It remembers the activity in front, which the screens set in onResume
 * and clear in onPause.
 */
public class MyApplication extends Application {
	private Activity mCurrentActivity = null;

	public Activity getCurrentActivity() {
		return mCurrentActivity;
	}

	public void setCurrentActivity(Activity currentActivity) {
		this.mCurrentActivity = currentActivity;
	}
}
