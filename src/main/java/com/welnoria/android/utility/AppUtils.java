/*
 * Static helpers over the default SharedPreferences plus a few device checks. They cover the
 * session and nSort values, the server-config keys that the config fetch writes and these getters
 * read, night mode, Data Saver, toasts, the launch dialog and gallery alt-text scraping.
 */
package com.welnoria.android.utility;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.welnoria.android.R;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import java.util.ArrayList;

/**
 * The session, cookies and server config that the web engine reads, kept in the default
 * preferences.
 */
public final class AppUtils {
    public static final String DEFAULT_CHAR_ENCODING = "UTF-8";
    /**
     * Package-private so the config fetch writes the same keys these getters read.
     */
    static final String KEY_LAUNCH_ALLOWED = "LaunchAllowed";
    static final String KEY_SERVER_CHAR_ENCODING = "ServerCharEncoding";
    private static final String KEY_SESSION_ID = "SessionID";
    private static final String KEY_N_SORT = "nSort";

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The login session, or null when logged out. */
    public static String getSessionID(Context context) {
        return prefs(context).getString(KEY_SESSION_ID, null);
    }

    public static void deleteSessionID(Context context) {
        prefs(context).edit().remove(KEY_SESSION_ID).apply();
    }

    public static String getnSortCookie(Context context) {
        return prefs(context).getString(KEY_N_SORT, null);
    }

    public static void setnSortCookie(String nSort, Context context) {
        prefs(context).edit().putString(KEY_N_SORT, nSort).apply();
    }

    public static boolean inAppRunningInNightMode(Context context) {
        // Masks uiMode down to its night bits, so the other mode flags don't affect the result.
        int nightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == Configuration.UI_MODE_NIGHT_YES;
    }

    public static String getCurrentAppCssCookieThemeName(Context context) {
        // Always the dark theme name, whatever the current mode.
        return context.getString(R.string.site_dark_theme_name);
    }

    /** Android's Data Saver, which exists from API 24. */
    public static boolean isDataSaverEnabled(Context context) {
        // Data Saver does not exist before API 24, so this reports it off there without asking the
        // system.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static String getServerCharEncoding(Context context) {
        // Falls back to UTF-8 until the server config stores a value.
        return prefs(context).getString(KEY_SERVER_CHAR_ENCODING, DEFAULT_CHAR_ENCODING);
    }

    /** False, after telling the user, when the server's stored config does not allow launch. */
    public static boolean appLaunchAllowedByServer(Activity activity) {
        // A missing key counts as allowed, so launch is allowed until a config says otherwise.
        if (prefs(activity).getBoolean(KEY_LAUNCH_ALLOWED, true)) return true;
        // The dialog's OK has no listener, so it only closes it; the caller decides what to do
        // with false.
        DialogUtils.showActionDialog(activity,
                activity.getString(R.string.launch_not_allowed_title),
                activity.getString(R.string.launch_not_allowed_message),
                activity.getString(R.string.ok),
                null);
        return false;
    }

    /** The alt texts of the page's gallery images, in page order. */
    public static ArrayList<String> scrapeImageGalleryAltTagsFromHTML(String html) {
        ArrayList<String> altTags = new ArrayList<>();
        if (html == null) return altTags;
        // Selects img elements that carry an alt attribute inside the element with id
        // pictures-list. Images elsewhere, or without alt, are skipped, and an empty alt still
        // adds an empty string.
        for (Element img : Jsoup.parse(html).select("#pictures-list img[alt]")) {
            altTags.add(img.attr("alt"));
        }
        return altTags;
    }

    private AppUtils() {
    }
}
