/*
 * Singleton wrapper over the default SharedPreferences: getInstance keeps one instance per
 * application context, and the getters supply fallbacks, some from string resources, when a key is
 * unset.
 */
package com.welnoria.android.data.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welnoria.android.R;

/**
 * The app's settings, kept in the default SharedPreferences that the rest of the app reads
 * directly too.
 */
public class AppPreference {
    private static AppPreference instance;
    private final Context context;
    private final SharedPreferences prefs;

    private AppPreference(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static synchronized AppPreference getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // Keeping the application context rather than the caller keeps an activity out of the
        // static field; a different application context replaces the instance.
        if (instance == null || instance.context != appContext)
            instance = new AppPreference(appContext);
        return instance;
    }

    public boolean isNotificationOn() {
        // Notifications default to on, and zoom to off, until a setting is saved.
        return prefs.getBoolean("perf_notification", true);
    }

    public boolean isZoomEnabled() {
        return prefs.getBoolean("perf_zoom", false);
    }

    /** One of the small_text, default_text and large_text string values. */
    public String getTextSize() {
        // When unset, falls back to the default_text resource.
        return prefs.getString("perf_text_size", context.getString(R.string.default_text));
    }

    /** The site's base URL: the home page and the app server's endpoints are under it. */
    public String getSiteBaseUrl() {
        // TestSite writes this key to point the app at its local server.
        return prefs.getString("perf_site_base_url", context.getString(R.string.site_base_url));
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
