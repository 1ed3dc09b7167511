/*
 * Home screen: starts the server-config fetch, then runs the shared page screen on the site base
 * URL rather than on a "url" extra.
 */
package com.welnoria.android.activity;

import android.os.Bundle;

import com.welnoria.android.data.preference.AppPreference;
import com.welnoria.android.utility.GSMArenaGetServerConfigFromOurServer;

/**
 * The launcher: the page screen on the site's home page. It fetches the server's config first.
 */
public class GSMArenaBottomNavigationActivity extends GSMArenaNoAdActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs in the background, so the first page load does not wait for it.
        new GSMArenaGetServerConfigFromOurServer(this).execute();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String getPageUrl() {
        return AppPreference.getInstance(this).getSiteBaseUrl();
    }
}
