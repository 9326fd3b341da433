// Stand-in for Firebase Cloud Messaging's client (com.google.firebase.messaging), which needs Google's
// push service, Play services and AndroidX. Subscribing to a topic succeeds at once on this device.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<Void> subscribeToTopic(String topic) {
        // Any topic name succeeds here; Firebase rejects malformed names.
        return new Task<>(true);
    }
}
