// Stand-in for Firebase Cloud Messaging's service: an Android Service that the push service hands
// new tokens and messages to. Here whoever plays the push service calls the two methods itself.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding gives null here; Firebase's service returns a binder.
        return null;
    }
}
