// Stand-in for Firebase Messaging's message: reads the pushed extras, not the real library.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.equals("from") && !key.equals("collapse_key")
                    && !key.startsWith("google.") && !key.startsWith("gcm.")) {
                data.put(key, (String) value);
            }
        }
        boolean shown = bundle.containsKey("gcm.notification.title") || bundle.containsKey("gcm.notification.body");
        notification = shown ? new Notification() : null;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    /**
     * Carries no fields, unlike the library's Notification, which gives the title and body.
     */
    public static class Notification {
        private Notification() {
        }
    }
}
