/*
 * Builds a NotificationChannel from an id, name and importance through one static call, usable
 * only on Android O and later; never instantiated.
 */
package com.welnoria.android.notification;

import android.app.NotificationChannel;
import android.os.Build;

import androidx.annotation.RequiresApi;

public final class NotificationChannelFactory {

    @RequiresApi(Build.VERSION_CODES.O)
    public static NotificationChannel create(String id, CharSequence name, int priority){
        return new NotificationChannel(id, name, priority);
    }

    private NotificationChannelFactory(){

    }
}
