// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (see RemoteMessage): a Service that
// takes each intent it is started with on a background thread, as Firebase's does: an intent with
// action com.google.firebase.messaging.NEW_TOKEN calls onNewToken with its "token" extra; any other
// (com.google.firebase.MESSAGING_EVENT, the manifest's filter) without a "message_type" other than
// "gcm" is a message, handed to onMessageReceived as a RemoteMessage of the intent's extras.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        executor.execute(() -> {
            try {
                Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
                if ("com.google.firebase.messaging.NEW_TOKEN".equals(intent.getAction())) {
                    onNewToken(extras.getString("token"));
                } else {
                    String type = extras.getString("message_type");
                    // Other types, such as deleted_messages, are silently dropped here, while
                    // Firebase routes that one to onDeletedMessages.
                    if (type == null || type.equals("gcm")) {
                        onMessageReceived(new RemoteMessage(extras));
                    }
                }
            } finally {
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        executor.shutdown();
    }
}
