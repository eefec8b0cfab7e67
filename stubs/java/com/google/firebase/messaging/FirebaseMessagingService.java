// Stand-in for Firebase Messaging's com.google.firebase.messaging.FirebaseMessagingService. No push
// server reaches it: a test calls onMessageReceived / onNewToken on the service it builds.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
