/*
 * Stand-in for Firebase Cloud Messaging's service base class. The real client needs Google Play
 * services, a Firebase app set up by Google's build plug-in and Google's push servers, none of
 * which are here. The host (Android, or Robolectric in the tests) starts the service and calls
 * the two callbacks.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
