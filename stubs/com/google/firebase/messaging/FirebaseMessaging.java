/*
 * Stand-in for Firebase Cloud Messaging's topic client. Google's push servers are not here, so an
 * unsubscription is only written to the Android log.
 */
package com.google.firebase.messaging;

import android.util.Log;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Only logs; Firebase's returns a Task and unsubscribes.
     */
    public void unsubscribeFromTopic(String topic) {
        Log.i("FirebaseMessaging", "unsubscribed from topic " + topic);
    }
}
