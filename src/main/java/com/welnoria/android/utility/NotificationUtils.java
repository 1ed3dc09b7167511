/*
 * Removes this device from a Firebase Messaging topic. The returned task is not awaited, so the
 * call returns before unsubscribing finishes.
 */
package com.welnoria.android.utility;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

public final class NotificationUtils {

    public static void unsubscribeFromNotificationTopic(String topic, Context context) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
    }

    private NotificationUtils() {
    }
}
