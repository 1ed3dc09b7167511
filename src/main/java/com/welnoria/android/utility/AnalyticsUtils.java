/*
 * Log-only event tracker: getAnalyticsUtils returns a fresh instance on every call, and each event
 * becomes one info line under the Analytics tag.
 */
package com.welnoria.android.utility;

import android.content.Context;
import android.util.Log;

/**
 * App events. The analytics service is not part of the app, so events go to the Android log.
 */
public class AnalyticsUtils {
    private static final String TAG = "Analytics";

    public static AnalyticsUtils getAnalyticsUtils(Context context) {
        return new AnalyticsUtils();
    }

    public void trackNotificationReceivedEvent(String topic, String title) {
        Log.i(TAG, "notification_received topic=" + topic + " title=" + title);
    }
}
