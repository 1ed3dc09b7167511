/*
 * Drives the web view client, chrome client and download listener that GSMArenaNoAdActivity
 * installs, and checks where each tapped link, picked file, download and full-screen video ends
 * up. setUp loads news.php3 with a session id and the messages preference stored, so the logout
 * test has state to clear. Each tap goes through shouldOverrideUrlLoading, and the screen it
 * starts is read back as Robolectric's next activity started for result. A null there means the
 * tap was handled in place.
 */
package com.welnoria.android.activity;

import static com.welnoria.android.TestSite.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.welnoria.android.R;
import com.welnoria.android.TestSite;
import com.welnoria.android.webengine.WebEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LinkTapTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private TestSite site;
    private GSMArenaNoAdActivity activity;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        site = new TestSite();
        site.pages.put("news.php3", PageScreenTest.PAGE);
        // A stored session and messages flag give logout something to keep, clear and switch off.
        prefs.edit().putString("SessionID", "s1").putBoolean("perf_notification_messages", true).commit();
        activity = PageScreenTest.load(site, "news.php3");
        webView = activity.findViewById(R.id.webView);
        // Granted up front for the download test, whose destination is in the Download folder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        site.close();
    }

    /**
     * Each tap must be claimed by the app, so shouldOverrideUrlLoading has to return true. The
     * intent it then started is returned, or null when it started none.
     */
    private ShadowActivity.IntentForResult tap(String url) {
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * A plain startActivity is recorded with request code -1, so screens opened without waiting
     * for a result are checked against -1.
     */
    private static void assertOpens(ShadowActivity.IntentForResult started, Class<?> screen, int requestCode) {
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
    }

    @Test
    public void linkTapsOpenTheirScreens() {
        // A host outside the site goes out as a VIEW intent with the URL unchanged.
        Intent browser = tap("https://elsewhere.example/page").intent;
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://elsewhere.example/page", browser.getDataString());
        assertEquals(site.base.replace("/app", "") + "piccmp.php3?id=1", tap(site.base + "piccmp.php3?id=1").intent.getDataString());

        ShadowActivity.IntentForResult threeD = tap(site.base + "binkies3d.php3?id=1");
        assertOpens(threeD, GSMArenaNoAdNoScrollNoRefreshActivity.class, -1);
        assertEquals(site.base + "binkies3d.php3?id=1", threeD.intent.getStringExtra("url"));
        ShadowActivity.IntentForResult page = tap(site.base + "reviews.php3");
        assertOpens(page, GSMArenaNoAdActivity.class, -1);
        // Ordinary site pages reopen in GSMArenaNoAdActivity with a fixed title extra rather than
        // the tapped page's title.
        assertEquals("Welnoria", page.intent.getStringExtra("title"));

        // Login and signup are started for result with WebEngine's own request codes, not -1.
        assertOpens(tap(site.base + "login.php3"), GSMArenaLoginActivity.class, WebEngine.KEY_LOGIN_ACTIVITY);
        ShadowActivity.IntentForResult signup = tap(site.base + "signup.php3");
        assertOpens(signup, GSMArenaSignupActivity.class, WebEngine.KEY_SIGNUP_ACTIVITY);
        assertTrue(signup.intent.getBooleanExtra("IS_DIRECT_SIGNUP_LAUNCH", false));

        // The viewer gets the alt texts of the images in the loaded page's pictures-list, here
        // Front and Back from PageScreenTest.PAGE, in page order.
        ShadowActivity.IntentForResult viewer = tap(site.base + "pictures.php3?id=1");
        assertOpens(viewer, GSMArenaImageViewerActivity.class, -1);
        assertEquals(site.base + "pictures.php3?id=1", viewer.intent.getStringExtra("CURRENT_URL"));
        assertEquals(List.of("Front", "Back"), viewer.intent.getStringArrayListExtra("ALT_TAGS"));

        assertOpens(tap(site.base + "edit-news-tags.php3"), NewsTagSelectionActivity.class, -1);
        // Opening tag selection also finishes the page's activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logoutUnsubscribesAndItsDialogDeletesTheSessionAndReloads() throws Exception {
        // Logout starts no screen. It switches the messages preference off at once and logs an
        // unsubscribe from the messages topic, but SessionID stays until the dialog is confirmed.
        assertNull(tap(site.base + "logout.php3"));
        assertFalse(prefs.getBoolean("perf_notification_messages", true));
        assertTrue(ShadowLog.getLogsForTag("FirebaseMessaging").get(0).msg.endsWith("topic messages"));
        assertEquals("s1", prefs.getString("SessionID", null));

        // Confirming clears SessionID and reloads. The reload is the second request after the
        // first load, and it no longer carries the login cookie.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> site.requests.size() == 2);
        assertNull(prefs.getString("SessionID", null));
        assertFalse(site.requests.get(1).contains("sLoginCookie"));
    }

    @Test
    public void commentSortingStoresTheSortCookieAndReloads() throws Exception {
        // The sort link starts no screen. The reload it triggers is the second request, for the
        // current page, and sends the chosen order as the nSort cookie.
        assertNull(tap(site.base + "app-comment-sorting.php3?to=oldest"));
        await(() -> site.requests.size() == 2);
        assertTrue(site.requests.get(1).startsWith("GET news.php3 ") && site.requests.get(1).contains("nSort=oldest"));
    }

    @Test
    public void pickedFileOrCancelGoesBackToThePage() {
        List<Uri[]> received = new ArrayList<>();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // Runs the chooser twice, first accepting and then cancelling, with the same data intent
        // each time; received gets one entry per round, in that order.
        for (int result : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            chrome.onShowFileChooser(webView, received::add, null);
            ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
            assertEquals(WebEngine.KEY_FILE_PICKER, picker.requestCode);
            shadowOf(activity).receiveResult(picker.intent, result, new Intent().setData(Uri.parse("content://pictures/1")));
        }
        // An OK result hands back the data Uri as a one-element array. A cancel hands back null
        // even though its intent still carries the data.
        assertArrayEquals(new Uri[]{Uri.parse("content://pictures/1")}, received.get(0));
        assertNull(received.get(1));
    }

    @Test
    public void downloadReachesDownloadManager() {
        // The content disposition is empty, so the URL is the only source for the file name; the
        // expected destination ends in the URL's last segment.
        shadowOf(webView).getDownloadListener().onDownloadStart(site.base + "manual.zip", "agent", "", "application/zip", 10);

        DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals(Uri.parse(site.base + "manual.zip"), shadowOf(shadowOf(downloads).getRequest(0)).getUri());
        assertTrue(shadowOf(shadowOf(downloads).getRequest(0)).getDestination().getPath().endsWith("/Download/manual.zip"));
    }

    @Test
    public void fullScreenVideoIsShownAndDismissed() {
        View video = new View(activity);
        boolean[] hidden = {false};
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // The video view is wrapped in a container added under the activity's content view; the
        // callback records when the app reports it hidden.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        ViewGroup container = (ViewGroup) video.getParent();
        assertSame(activity.findViewById(android.R.id.content), container.getParent());

        // Hiding detaches the container and calls the callback passed to onShowCustomView.
        chrome.onHideCustomView();
        assertNull(container.getParent());
        assertTrue(hidden[0]);
    }
}
