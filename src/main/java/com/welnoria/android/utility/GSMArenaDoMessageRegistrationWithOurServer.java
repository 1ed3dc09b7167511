/*
 * Sends the messaging token and the messages flag as a background POST to the registration path
 * under the site base URL; the response is ignored.
 */
package com.welnoria.android.utility;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.welnoria.android.data.preference.AppPreference;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

/**
 * Registers the messaging token and the messages preference with the app's server. A failure
 * goes to the log only.
 */
public class GSMArenaDoMessageRegistrationWithOurServer extends AsyncTask<Void, Void, Void> {
    public static final String REGISTRATION_PATH = "app-register.php";
    private final String registrationUrl;
    private final String token;
    private final Boolean isEnabled;

    public GSMArenaDoMessageRegistrationWithOurServer(Context context, String token, Boolean isEnabled) {
        // The URL is fixed at construction, on the calling thread, so a later change to the base
        // URL does not affect a task already created.
        registrationUrl = AppPreference.getInstance(context).getSiteBaseUrl() + REGISTRATION_PATH;
        this.token = token;
        this.isEnabled = isEnabled;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            Jsoup.connect(registrationUrl)
                    .data("token", token)
                    .data("messages", String.valueOf(isEnabled))
                    .ignoreContentType(true)
                    .method(Connection.Method.POST)
                    .execute();
        } catch (Exception e) {
            // Any exception, from the network or an HTTP status, is logged and swallowed, and no
            // retry follows.
            Log.w("Registration", "token registration failed", e);
        }
        return null;
    }
}
