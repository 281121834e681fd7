// Stand-in for Firebase Cloud Messaging's RemoteMessage (the served firebase-messaging client brings
// Firebase's app, installation and transport libraries and needs Google's host): a push message read
// from the extras of the intent that delivers it. "from" is the sender, "google.message_id" (or
// "message_id") the message id, keys starting with "gcm.n." or "gcm.notification." make the
// notification part, and every other key not starting with "google." or "gcm." is the data payload.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = new Bundle(bundle);
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public String getMessageId() {
        String id = bundle.getString("google.message_id");
        return id != null ? id : bundle.getString("message_id");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        return Collections.unmodifiableMap(data);
    }

    /** Null when the message carries no notification part. */
    public Notification getNotification() {
        for (String key : bundle.keySet()) {
            if (key.startsWith("gcm.n.") || key.startsWith("gcm.notification.")) {
                // This notification carries no values, unlike Firebase's, whose getTitle and
                // getBody read these keys.
                return new Notification();
            }
        }
        return null;
    }

    public static class Notification {
        private Notification() {
        }
    }
}
