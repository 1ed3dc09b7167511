/*
 * Stateless singleton that starts screens from an Activity. The page variants get the title and
 * url extras that GSMArenaNoAdActivity reads; the other methods start a plain class or an
 * ACTION_VIEW intent.
 */
package com.welnoria.android.utility;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.welnoria.android.activity.GSMArenaNoAdActivity;
import com.welnoria.android.activity.GSMArenaNoAdNoScrollNoRefreshActivity;

/**
 * Starts the screens that link taps open.
 */
public class ActivityUtils {
    private static final ActivityUtils INSTANCE = new ActivityUtils();

    public static ActivityUtils getInstance() {
        return INSTANCE;
    }

    public void invokeExternalBrowserActivity(Activity activity, String url) {
        // The URL goes to whatever app handles ACTION_VIEW for it, outside this app.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public void invokeGSMArenaNoAdActivity(Activity activity, String title, String url) {
        invokePageActivity(activity, GSMArenaNoAdActivity.class, title, url);
    }

    public void invokeGSMArenaNoAdNoScrollNoRefreshActivity(Activity activity, String title, String url) {
        invokePageActivity(activity, GSMArenaNoAdNoScrollNoRefreshActivity.class, title, url);
    }

    /** Starts the screen, and finishes the caller when finishCaller is true. */
    public void invokeActivity(Activity activity, Class<?> target, boolean finishCaller) {
        activity.startActivity(new Intent(activity, target));
        // finish runs after startActivity, so the new screen is already requested when the caller
        // closes.
        if (finishCaller) activity.finish();
    }

    /**
     * Shared by both page-screen starters, so the extra names always match what the page screen
     * reads.
     */
    private void invokePageActivity(Activity activity, Class<?> target, String title, String url) {
        Intent intent = new Intent(activity, target);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        activity.startActivity(intent);
    }
}
