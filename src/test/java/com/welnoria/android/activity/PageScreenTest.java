/*
 * Covers the path a page takes through GSMArenaNoAdActivity and its webEngine. The page is fetched
 * from TestSite with cookies built from preferences and rewritten: parts are removed, the viewport
 * is changed, video links and a finder button are added and the stored regex rules are applied.
 * The result is shown through loadDataWithBaseURL. Further tests cover the phone history kept in
 * preferences, failed or offline loads, links handed to other apps, reloading stale pages and the
 * zoom and text-size settings. The static helpers open, web and load are shared with AppServerTest
 * and LinkTapTest.
 */
package com.welnoria.android.activity;

import static com.welnoria.android.TestSite.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.welnoria.android.R;
import com.welnoria.android.TestSite;
import com.welnoria.android.data.PhoneSearchEntry;
import com.welnoria.android.utility.GSMArenaServerConfigRegexObject;
import com.welnoria.android.utility.ObjectSerializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PageScreenTest {
    /**
     * Holds one of each part the rewriting handles: header, ad slot and footer to strip, a
     * fixed-scale viewport, a single-video and a playlist embed, the phone finder form, text for
     * the regex rule and a pictures list whose alt texts the image viewer receives.
     */
    static final String PAGE = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1, minimum-scale=1\">"
            + "<title>News</title></head><body><div id=\"header\">HEADER</div><div id=\"div-gpt-ad-1\">AD</div>"
            + "<iframe src=\"https://www.youtube.com/embed/JoMAqjk8f5Y\"></iframe>"
            + "<iframe src=\"https://www.youtube.com/embed/videoseries?list=PL42\"></iframe>"
            + "<form class=\"phonefinder\"></form><p>Story</p><div id=\"pictures-list\"><img alt=\"Front\"><img alt=\"Back\"></div>"
            + "<footer>FOOTER</footer></body></html>";
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    TestSite site;

    @Before
    public void setUp() throws Exception {
        site = new TestSite();
        site.pages.put("news.php3", PAGE);
    }

    @After
    public void tearDown() {
        site.close();
    }

    static ActivityController<GSMArenaNoAdActivity> open(TestSite site, String path) {
        return open(site.base + path);
    }

    /**
     * Passes the url and title extras the activity reads and runs Robolectric's full setup,
     * without waiting for the page to load.
     */
    static ActivityController<GSMArenaNoAdActivity> open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GSMArenaNoAdActivity.class)
                .putExtra("title", "Page").putExtra("url", url);
        return Robolectric.buildActivity(GSMArenaNoAdActivity.class, intent).setup();
    }

    static ShadowWebView web(GSMArenaNoAdActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView));
    }

    /** Opens the page and waits until the engine shows it. */
    static GSMArenaNoAdActivity load(TestSite site, String path) throws InterruptedException {
        GSMArenaNoAdActivity activity = open(site, path).get();
        // A page counts as shown once the web view has received loadDataWithBaseURL; a plain
        // loadUrl would not end this wait.
        await(() -> web(activity).getLastLoadDataWithBaseURL() != null);
        return activity;
    }

    /**
     * The night qualifier is what makes the app send sTheme=dark as a cookie.
     */
    @Test
    @Config(qualifiers = "night")
    public void pageIsFetchedWithCookiesThenCleanedInjectedAndShown() throws Exception {
        GSMArenaServerConfigRegexObject regex = new GSMArenaServerConfigRegexObject();
        regex.sRegex = "Story";
        regex.sReplacement = "Tale";
        regex.bReplaceAll = true;
        // SessionID becomes the sLoginCookie cookie, and nSort is sent under its own name.
        prefs.edit().putString("SessionID", "s1").putString("nSort", "2")
                .putString("Regex", ObjectSerializer.serialize(new ArrayList<>(java.util.List.of(regex)))).commit();

        GSMArenaNoAdActivity activity = load(site, "news.php3");
        ShadowWebView.LoadDataWithBaseURL shown = web(activity).getLastLoadDataWithBaseURL();
        // The base URL is the fetched page's own address, so relative links in the rewritten HTML
        // still resolve against the site.
        assertEquals(site.base + "news.php3", shown.baseUrl);
        String cookies = site.requests.get(0);
        assertTrue(cookies, cookies.contains("sLoginCookie=s1") && cookies.contains("nSort=2") && cookies.contains("sTheme=dark"));

        String html = shown.data;
        assertFalse(html.contains("HEADER") || html.contains("FOOTER") || html.contains("div-gpt-ad"));
        // The fixed scale limits of the page's viewport are replaced by height=0.
        assertTrue(html.contains("content=\"width=device-width, height=0\""));
        assertTrue(html.contains("form.phonefinder select"));
        // The single-video embed becomes a vnd.youtube link, and the playlist embed a link to the
        // playlist page.
        assertTrue(html.contains("href=\"vnd.youtube://JoMAqjk8f5Y\""));
        assertTrue(html.contains("href=\"https://www.youtube.com/playlist?list=PL42\""));
        // A button input is inserted as the first child of the phone finder form.
        assertTrue(html.matches("(?s).*<form class=\"phonefinder\">\\s*<input [^>]*app-phonefinder-button.*"));
        assertTrue(html.contains("<body class=\"app text-default\">"));
        assertTrue(html.contains("app-comment-sorting.php3?to="));
        // The stored rule has been applied to the body text, so Story now reads Tale.
        assertTrue(html.contains("<p>Tale</p>"));
        assertNotNull(web(activity).getJavascriptInterface("ScrollDisabler"));
    }

    @Test
    public void specsPageGoesToTheTopOfTheHistoryOnce() throws Exception {
        // Both pages carry the specs-cp-pic-rating block of a phone page. Each page's h1 is its
        // file name, which the stored phoneName is expected to equal, and the id is the number in
        // the file name.
        for (String phone : new String[]{"acme_one-100.php", "acme_two-200.php"})
            site.pages.put(phone, "<html><body><h1>" + phone + "</h1><div class=\"specs-cp-pic-rating\"><img src=\"p.jpg\"></div></body></html>");

        load(site, "acme_one-100.php");
        load(site, "acme_two-200.php");
        // Visiting a phone again moves it to the front instead of adding a second entry: after
        // one, two, one, the order is 100 then 200.
        load(site, "acme_one-100.php");
        // The third visit's history write runs after its page shows: wait for the one it makes.
        await(() -> {
            PhoneSearchEntry[] h = new Gson().fromJson(prefs.getString("visitedPhoneHistory", ""), PhoneSearchEntry[].class);
            return h != null && h[0].getPhoneID() == 100 && h[1] != null;
        });

        PhoneSearchEntry[] history = new Gson().fromJson(prefs.getString("visitedPhoneHistory", ""), PhoneSearchEntry[].class);
        // The history is a fixed array of ten slots serialized by Gson, with the unused slots
        // null.
        assertEquals(10, history.length);
        assertEquals(200, history[1].getPhoneID());
        assertNull(history[2]);
        // Fields are serialized in the order phoneID, phoneName, phoneURL.
        assertTrue(prefs.getString("visitedPhoneHistory", "").startsWith(
                "[{\"phoneID\":100,\"phoneName\":\"acme_one-100.php\",\"phoneURL\":\"" + site.base + "acme_one-100.php\""));
    }

    @Test
    public void serverErrorOrNoNetworkShowsTheNetworkError() throws Exception {
        GSMArenaNoAdActivity failed = open(site, "missing.php3").get(); // the site answers 404
        // A failed load shows the no-network toast and never reaches loadDataWithBaseURL.
        await(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(context.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        assertNull(web(failed).getLastLoadDataWithBaseURL());

        // With no active network, the next open counts as offline.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        GSMArenaNoAdActivity activity = open(site, "news.php3").get();
        // Offline, the toast appears during setup with no wait, and the only request on record is
        // still the failed fetch of missing.php3.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(1, site.requests.size()); // offline: nothing fetched
        // Offline pages switch the web view to cache-first loading.
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, ((WebView) activity.findViewById(R.id.webView)).getSettings().getCacheMode());
    }

    @Test
    public void mailGoesToItsAppAndDocumentsToTheDocsViewer() {
        // A mailto URL is not loaded; it goes to another app as a VIEW intent.
        GSMArenaNoAdActivity activity = open("mailto:team@welnoria.com").get();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:team@welnoria.com", mail.getDataString());

        // A PDF is not fetched from the site; the web view loads the docs viewer URL with the PDF
        // address appended.
        activity.webEngine.loadPage(site.base + "specs.pdf");
        assertEquals("https://docs.google.com/viewerng/viewer?url=" + site.base + "specs.pdf", web(activity).getLastLoadedUrl());
        assertTrue(site.requests.isEmpty());
    }

    @Test
    public void pageOlderThanTenMinutesReloadsButACommentPageDoesNot() throws Exception {
        site.pages.put("comments.php3", PAGE);
        // Both pages are loaded, backdated 11 minutes, one past the limit, and paused and resumed.
        // Only news.php3 is fetched again, as the third request, so the comment page is exempt.
        for (String path : new String[]{"comments.php3", "news.php3"}) {
            ActivityController<GSMArenaNoAdActivity> controller = open(site, path);
            await(() -> web(controller.get()).getLastLoadDataWithBaseURL() != null);
            controller.get().webEngine.pageLoadedTimestamp = (int) (System.currentTimeMillis() - 11 * 60 * 1000);
            controller.pause().resume();
        }
        await(() -> site.requests.size() == 3);
        assertTrue(site.requests.get(2).startsWith("GET news.php3"));
        assertEquals(context.getString(R.string.refreshing), ShadowToast.getTextOfLatestToast());
        // Only one refreshing toast appears, the one for news.php3.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /** Keeps the last touch event handed to the web view. */
    @Implements(WebView.class)
    public static class ShadowTouchedWebView extends ShadowWebView {
        /**
         * Null until the web view is handed a touch event.
         */
        MotionEvent lastTouch;

        @Implementation
        @Override
        protected void onTouchEvent(MotionEvent event) {
            lastTouch = event;
        }
    }

    /**
     * The custom shadow replaces ShadowWebView for this test only, which is why web(activity) can
     * be cast to it.
     */
    @Test
    @Config(shadows = ShadowTouchedWebView.class)
    public void zoomAndTextSizeSettingsReachTheWebView() throws Exception {
        // The large_text choice is expected to give 150 percent text zoom and the text-large body
        // class.
        prefs.edit().putBoolean("perf_zoom", true).putString("perf_text_size", context.getString(R.string.large_text)).commit();

        GSMArenaNoAdActivity activity = load(site, "news.php3");
        WebSettings settings = ((WebView) activity.findViewById(R.id.webView)).getSettings();
        assertTrue(settings.getBuiltInZoomControls());
        assertEquals(150, settings.getTextZoom()); // TextSize.LARGER
        // A drag on the outer scroll view reaches the web view with its coordinates unchanged; the
        // view argument can be null.
        shadowOf((android.view.View) activity.findViewById(R.id.mainScrollView)).getOnTouchListener()
                .onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 30, 40, 0)); // a drag
        MotionEvent forwarded = ((ShadowTouchedWebView) web(activity)).lastTouch;
        assertEquals(30, forwarded.getX(), 0);
        assertEquals(40, forwarded.getY(), 0);
        assertTrue(web(activity).getLastLoadDataWithBaseURL().data.contains("<body class=\"app text-large\">"));
    }
}
