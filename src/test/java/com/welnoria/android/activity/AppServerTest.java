/*
 * Checks two exchanges between the app and its server under Robolectric. A new messaging token is
 * posted to app-register.php along with the messages preference. The launcher activity fetches
 * app-config.json, keeps its fields in default shared preferences and honours launchAllowed. Each
 * test gets a fresh TestSite: its pages map supplies the responses, its requests list records what
 * the app asked for, and it is closed after the test.
 */
package com.welnoria.android.activity;

import static com.welnoria.android.TestSite.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welnoria.android.TestSite;
import com.welnoria.android.notification.MyFirebaseMessagingService;
import com.welnoria.android.utility.GSMArenaServerConfigRegexObject;
import com.welnoria.android.utility.ObjectSerializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AppServerTest {
    /**
     * These are the default preferences the app itself reads, so values written here are the ones
     * the service and activities see.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private TestSite site;

    @Before
    public void setUp() throws Exception {
        site = new TestSite();
    }

    @After
    public void tearDown() {
        site.close();
    }

    @Test
    public void newTokenIsRegisteredWithTheMessagesPreference() throws Exception {
        // The expected request carries this flag as messages=true, after the token.
        prefs.edit().putBoolean("perf_notification_messages", true).commit();
        site.pages.put("app-register.php", "OK");

        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-1");
        // Polled with await, because the test does not assume the post has been sent by the time
        // onNewToken returns.
        await(() -> site.requests.contains("POST app-register.php null token=token-1&messages=true"));
    }

    @Test
    public void launcherStoresTheServersConfigAndNotAllowedStopsPageLoads() throws Exception {
        site.pages.put("", PageScreenTest.PAGE);
        site.pages.put("app-config.json", "{\"launchAllowed\":false,\"charEncoding\":\"ISO-8859-1\","
                + "\"regex\":[{\"sRegex\":\"Story\",\"sReplacement\":\"Tale\",\"bReplaceAll\":true}]}");

        Robolectric.buildActivity(GSMArenaBottomNavigationActivity.class).setup();
        // Only "Regex" is waited for, so the test assumes the other config keys are written by the
        // time it appears.
        await(() -> prefs.contains("Regex"));
        assertFalse(prefs.getBoolean("LaunchAllowed", true));
        assertEquals("ISO-8859-1", prefs.getString("ServerCharEncoding", null));
        // The rule list is kept as an ObjectSerializer string; deserializing it gives back the one
        // rule from the JSON, Story to Tale with replace-all on.
        @SuppressWarnings("unchecked")
        GSMArenaServerConfigRegexObject regex = ((ArrayList<GSMArenaServerConfigRegexObject>)
                ObjectSerializer.deserialize(prefs.getString("Regex", null))).get(0);
        assertEquals("Story Tale true", regex.sRegex + " " + regex.sReplacement + " " + regex.bReplaceAll);

        // Counting requests before opening a page lets the last assertion show that, with
        // launchAllowed false, the page is never fetched and only the dialog appears.
        int requests = site.requests.size();
        PageScreenTest.open(site, "news.php3");
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        // The short sleep gives a late fetch time to show up before the count is compared.
        Thread.sleep(200);
        assertEquals(requests, site.requests.size());
    }
}
