package com.dam.indonesia.online;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Messages about the Play Games sign-in.
 */
public class BaseGameUtils {

    /**
     * Tells the player that sign-in failed, with the message errorDescription names.
     */
    public static void showActivityResultError(Activity activity, int requestCode, int actualResponseCode,
            int errorDescription) {
        new AlertDialog.Builder(activity).setMessage(activity.getString(errorDescription))
                .setNeutralButton(android.R.string.ok, null).show();
    }
}
