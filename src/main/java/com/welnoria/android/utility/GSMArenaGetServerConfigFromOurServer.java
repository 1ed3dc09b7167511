/*
 * GETs the config JSON under the site base URL in the background and parses it with Gson into
 * ServerConfig. It then writes the launch flag, the char encoding and the serialized regex list to
 * the default preferences.
 */
package com.welnoria.android.utility;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.welnoria.android.data.preference.AppPreference;

import org.jsoup.Jsoup;

import java.util.ArrayList;

/**
 * Fetches the app server's config and stores what the web engine reads: whether launch is allowed,
 * the site's char encoding and the regex replacements.
 */
public class GSMArenaGetServerConfigFromOurServer extends AsyncTask<Void, Void, Void> {
    public static final String CONFIG_PATH = "app-config.json";
    private final Context context;

    /** The config as the server sends it; a field it leaves out keeps its default. */
    static class ServerConfig {
        boolean launchAllowed = true;
        String charEncoding = AppUtils.DEFAULT_CHAR_ENCODING;
        ArrayList<GSMArenaServerConfigRegexObject> regex = new ArrayList<>();
    }

    public GSMArenaGetServerConfigFromOurServer(Context context) {
        // Keeps the application context, since the task may outlive the activity that started it.
        this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            String json = Jsoup.connect(AppPreference.getInstance(context).getSiteBaseUrl() + CONFIG_PATH)
                    .ignoreContentType(true)
                    .execute()
                    .body();
            // An empty body makes Gson return null; the dereference below then falls into the
            // catch, and the old values stay in place.
            ServerConfig config = new Gson().fromJson(json, ServerConfig.class);
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean(AppUtils.KEY_LAUNCH_ALLOWED, config.launchAllowed)
                    .putString(AppUtils.KEY_SERVER_CHAR_ENCODING, config.charEncoding)
                    .putString("Regex", ObjectSerializer.serialize(config.regex))
                    .apply();
        } catch (Exception e) {
            // On any failure nothing is written, so previously stored values or the getters'
            // defaults stay in effect.
            Log.w("ServerConfig", "server config not loaded", e);
        }
        return null;
    }
}
