/*
 * Drives one WebView that shows pages of a single site inside the app. loadPage does not let the
 * WebView fetch a page itself: LoadData downloads it with Jsoup on a background task.
 * parseGSMArenaPage then rewrites it by stripping the header, footer, ad blocks and chosen
 * scripts, injecting app CSS, scripts and buttons, and applying regex rules stored in preferences,
 * and the result is handed to the WebView with the page URL as base. Every tapped link is caught
 * by the WebViewClient and sent to another activity, the external browser, a login or signup
 * screen, or a reload, so link taps never navigate the WebView. Callers construct the engine, call
 * initWebView and then initListeners before loadPage, and forward lifecycle and activity results
 * to onResume, onPause, uploadFile and cancelUpload. Specs pages also update a ten-slot
 * visited-phone history kept in shared preferences.
 */
package com.welnoria.android.webengine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.collection.ArrayMap;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import app.revanced.extension.all.misc.connectivity.wifi.spoof.SpoofWifiPatch;

import com.google.gson.Gson;
import com.welnoria.android.R;
import com.welnoria.android.activity.BothNavigationActivity;
import com.welnoria.android.activity.GSMArenaBottomNavigationActivity;
import com.welnoria.android.activity.GSMArenaImageViewerActivity;
import com.welnoria.android.activity.GSMArenaLoginActivity;
import com.welnoria.android.activity.GSMArenaSignupActivity;
import com.welnoria.android.activity.NewsTagSelectionActivity;
import com.welnoria.android.data.PhoneSearchEntry;
import com.welnoria.android.data.preference.AppPreference;
import com.welnoria.android.utility.ActivityUtils;
import com.welnoria.android.utility.AppUtils;
import com.welnoria.android.utility.DialogUtils;
import com.welnoria.android.utility.FilePicker;
import com.welnoria.android.utility.GSMArenaServerConfigRegexObject;
import com.welnoria.android.utility.NotificationUtils;
import com.welnoria.android.utility.ObjectSerializer;
import com.welnoria.android.utility.PermissionUtils;
import com.welnoria.android.utility.PinchToZoomDetector;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Holds one WebView together with the activity, and optionally the fragment, that hosts it.
 * currentHTML is written on LoadData's background thread and read on the UI thread by
 * onPostExecute and by the picture-viewer link branch.
 */
public class WebEngine {
    /**
     * Prefix for office and PDF links in loadPage; the document URL is appended as is, becoming
     * the value of the viewer's url parameter.
     */
    private static final String GOOGLE_DOCS_VIEWER = "https://docs.google.com/viewerng/viewer?url=";
    private static final int MAX_PAGE_AGE_MS = 600000; // 10 min
    /**
     * Request codes passed to startActivityForResult; the host must match them in
     * onActivityResult, and for KEY_FILE_PICKER it must call uploadFile or cancelUpload so the
     * page's chooser gets an answer.
     */
    public static final int KEY_LOGIN_ACTIVITY = 111;
    public static final int KEY_SIGNUP_ACTIVITY = 112;
    public static final int KEY_FILE_PICKER = 554;
    private Activity mActivity;
    /**
     * Application context, used for resources, preferences and system services; mActivity is kept
     * for starting activities, dialogs and permission checks.
     */
    private Context mContext;
    private WebView webView;
    private WebListener webListener;
    private VideoView videoView;
    private WebChromeClient.CustomViewCallback videoViewCallback;
    /**
     * Set by the legacy openFileChooser overloads below.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Set by onShowFileChooser and answered once by uploadFile or cancelUpload, which then clear
     * it.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Rewritten HTML of the last page LoadData fetched, empty after a failed fetch; the
     * picture-viewer link branch also scrapes image alt tags from it.
     */
    public String currentHTML;
    /**
     * Low 32 bits of System.currentTimeMillis() at the last onPageFinished; 0 means no page has
     * finished yet, which keeps reloadPageIfTooOld from reloading.
     */
    public int pageLoadedTimestamp = 0;
    /**
     * Written by the DownloadListener just before it calls downloadFile, which reads it back.
     */
    private String downloadUrl;

    /**
     * Last URL given to loadPage that passed the server and network checks, including tel:,
     * mailto: and document links; reloadPage loads it again.
     */
    public String currentUrl;
    /**
     * Text-size preference cached by setWebViewTextSize; parseGSMArenaPage builds the body class
     * from it, so initWebView, which calls setWebViewTextSize, must run before the first load.
     */
    String prefTextSize;

    /**
     * When non-null, the file picker is started from this fragment, so its result arrives in the
     * fragment's onActivityResult instead of the activity's.
     */
    private Fragment fragment;

    public String getCurrentUrl() {
        return currentUrl;
    }
    
    public void setCurrentUrl(String currentUrl) {
        this.currentUrl = currentUrl;
    }

    /**
     * Desktop user agent used both by the WebView settings and by every Jsoup request, so the
     * server sees the same client for fetched HTML and for WebView subrequests; being static and
     * non-final, a change affects every engine.
     */
    public static String userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/53.0.2785.143 Safari/537.36";

    /**
     * Only stores references; the WebView is not configured until initWebView runs.
     * VideoView.getInstance() supplies the shared view used for fullscreen video.
     */
    public WebEngine(WebView webView, Activity mActivity) {
        this.webView = webView;
        this.mActivity = mActivity;
        mContext = mActivity.getApplicationContext();
        videoView = VideoView.getInstance();
    }

    /**
     * Same as the two-argument constructor, plus the fragment that should receive file-picker
     * results.
     */
    public WebEngine(WebView webView, Activity mActivity,Fragment fragment) {
        this.webView = webView;
        this.mActivity = mActivity;
        this.fragment = fragment;
        mContext = mActivity.getApplicationContext();
        videoView = VideoView.getInstance();
    }

    /**
     * Initialize Web settings, specifically caching configuration
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void initWebView() {

        // This static switch enables remote debugging for every WebView in the process, not just
        // this one.
        WebView.setWebContentsDebuggingEnabled(true);

        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setUserAgentString(userAgent);
        // When offline at setup time, the WebView serves cached copies without revalidating and
        // only uses the network on a miss; this governs what the WebView loads itself, such as the
        // docs viewer and page resources, since page HTML arrives through Jsoup.
        if (!isNetworkAvailable(mContext))
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        // Built-in zoom follows the app preference; initListeners reads the same preference to
        // decide whether to attach the pinch listener.
        if (AppPreference.getInstance(mContext).isZoomEnabled()) {
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(true);
        } else {
            webView.getSettings().setBuiltInZoomControls(false);
            webView.getSettings().setDisplayZoomControls(false);
        }

        // Cookies, third-party ones included, are accepted, so the session and theme cookies
        // written by the scripts parseGSMArenaPage injects through document.cookie are kept.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        webView.getSettings().setSavePassword(true);
        webView.getSettings().setSaveFormData(true);

        // Runs after the other settings and also caches prefTextSize, which parseGSMArenaPage
        // needs.
        setWebViewTextSize();
    }

    /**
     * Initialize the callbacks once the webView is set up
     *
     * @param webListener Common callback
     */
    public void initListeners(WebListener webListener) {
        // Every callback below and loadPage call webListener, so initListeners must run before the
        // first loadPage.
        this.webListener = webListener;
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onHideCustomView() {
                super.onHideCustomView();
                dismissCustomView();
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                webListener.onProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                webListener.onPageTitle(webView.getTitle());
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
                // The callback is kept so dismissCustomView can tell the page that fullscreen
                // ended; the custom view itself is moved into the shared VideoView.
                videoViewCallback = callback;
                videoView.show(mActivity);
                videoView.setVideoLayout(view);
            }

            /**
             * For Lollipop 5.0+ Devices
             */
            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                // A chooser still pending is answered with null, the cancel value, so it is not
                // left open when the new callback replaces it.
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }
                mFilePathCallback = filePathCallback;
                WebEngine.this.invokeImagePickerActivity();
                // Returning true tells WebView the chooser is handled here; the answer comes later
                // through uploadFile or cancelUpload.
                return true;
            }

            //For Android < 3.0
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                // These overloads carry no @Override because WebChromeClient has no public method
                // by that name; WebView looks them up only on old platform versions.
                mUploadMessage = uploadMsg;

                WebEngine.this.invokeImagePickerActivity();
            }

            //For Android 4.1
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadMessage = uploadMsg;

                WebEngine.this.invokeImagePickerActivity();
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Back history is wiped on every finished load, so hasHistory and loadPreviousPage
                // only see entries added after the last page finished.
                webView.clearHistory();
                // onLoaded can fire twice for one page: once from LoadData.onPostExecute and again
                // here when the loaded data finishes.
                webListener.onLoaded();
                // The int cast keeps the low 32 bits of the epoch milliseconds; reloadPageIfTooOld
                // subtracts two such values in int arithmetic, which still gives the real gap
                // while it stays under 2^31 ms, about 24.8 days.
                pageLoadedTimestamp = (int) System.currentTimeMillis();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                webListener.onStart();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Every branch returns true, so a tapped link never loads in this WebView.
                // Branches are tried in order and test the lowercased URL, while the original URL
                // is passed on; a URL that does not contain the site root leaves for the external
                // browser before any site-specific check runs.
                if (!url.toLowerCase().contains(mContext.getString(R.string.site_root_url))) { // that uses non gsmarena domain

                    ActivityUtils.getInstance().invokeExternalBrowserActivity(mActivity, url);
                    return true;
                }else if (url.toLowerCase().contains("binkies3d.php3")) {
                    ActivityUtils.getInstance().invokeGSMArenaNoAdNoScrollNoRefreshActivity(mActivity,mActivity.getString(R.string.app_name),url);
                    return true;
                }
                else if (url.toLowerCase().contains("piccmp.php3") || url.toLowerCase().contains("vidcmp.php3")) {
                    // String.replace drops every "/app" occurrence, not only a path prefix; for
                    // example a path /app/piccmp.php3?idPhone=1 becomes /piccmp.php3?idPhone=1
                    // before it opens externally.
                    String urlWithoutAppPath = url.replace("/app", "");
                    ActivityUtils.getInstance().invokeExternalBrowserActivity(mActivity, urlWithoutAppPath);
                    return true;
                }  else if (url.toLowerCase().contains(mContext.getString(R.string.gsmarena_login_url))) {
                    Intent i = new Intent(mActivity, GSMArenaLoginActivity.class);

                    // The login result returns to the activity under KEY_LOGIN_ACTIVITY; nothing
                    // in this class reloads the page afterwards.
                    mActivity.startActivityForResult(i, KEY_LOGIN_ACTIVITY);
                    return true;
                } else if (url.toLowerCase().contains(mContext.getString(R.string.gsmarena_signup_url))) {
                    Intent i = new Intent(mActivity, GSMArenaSignupActivity.class);
                    i.putExtra("IS_DIRECT_SIGNUP_LAUNCH",true);

                    mActivity.startActivityForResult(i, KEY_SIGNUP_ACTIVITY);
                    return true;
                }else if (url.toLowerCase().contains(mContext.getString(R.string.gsmarena_logout_url))) {
                	// The notification unsubscribe and the preference reset happen as soon as the
                	// logout link is tapped; the stored session is deleted and the page reloaded
                	// only when the user confirms the dialog.
                	NotificationUtils.unsubscribeFromNotificationTopic("messages", mContext);
                	AppPreference.getInstance(mContext).setBoolean("perf_notification_messages",false);

                    DialogUtils.showActionDialog(
                            mActivity,
                            mContext.getString(R.string.logout_success_dialog_title),
                            mContext.getString(R.string.logout_success_dialog_message),
                            mContext.getString(R.string.ok),
                            new DialogUtils.DialogActionListener() {
                                @Override
                                public void onPositiveClick() {
                                    // reloadPage refetches currentUrl, so the page is rebuilt with
                                    // whatever session AppUtils holds after the delete.
                                    AppUtils.deleteSessionID(mContext);

                                    WebEngine.this.reloadPage();
                                }
                            }
                    );
                    return true;
                } else if(url.toLowerCase().contains(mContext.getString(R.string.gsmarena_edit_tags_url))) {
                    ActivityUtils.getInstance().invokeActivity(mActivity, NewsTagSelectionActivity.class, true);
                    return true;
                } else if (url.toLowerCase().contains(mContext.getString(R.string.gsmarena_pic_viewer_url))) { // load image viewer

                    // The alt tags come from currentHTML, the page last fetched by LoadData, not
                    // from the tapped URL.
                    ArrayList<String> altTags = AppUtils.scrapeImageGalleryAltTagsFromHTML(WebEngine.this.currentHTML);

                    Intent intent = new Intent(mActivity, GSMArenaImageViewerActivity.class);
                    intent.putExtra("CURRENT_URL", url);
                    intent.putExtra("ALT_TAGS", altTags);

                    mActivity.startActivity(intent);
                    return true;
                } else if (url.toLowerCase().contains(mContext.getString(R.string.gsmarena_fake_comment_sorting_url))) {
                    // The chosen order travels in the to query parameter: a link ending in ?to=2
                    // stores 2 as the nSort cookie, which parseGSMArenaPage sends on the refetch
                    // that follows. A link without the parameter passes null to setnSortCookie.
                    Uri uri = Uri.parse(url);

                    String sortType = uri.getQueryParameter("to");
                    AppUtils.setnSortCookie(sortType, mContext);

                    WebEngine.this.reloadPage();

                    return true;
                } else {
                    // Any other site URL opens in a new activity rather than replacing the current
                    // page.
                    ActivityUtils.getInstance().invokeGSMArenaNoAdActivity(mActivity,mActivity.getString(R.string.app_name), url);
                    return true;
                }
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // downloadFile reads the URL from this field, so a later public call to
                // downloadFile retries the last download.
                downloadUrl = url;
                downloadFile();
            }
        });

        //Allows for zooming in the webView
        final NestedScrollView mCustomScrollView = mActivity.findViewById(R.id.mainScrollView);

        // The listener is attached only when zoom is enabled and the layout has mainScrollView;
        // otherwise the scroll view handles touches on its own.
        if (AppPreference.getInstance(mContext).isZoomEnabled() && mCustomScrollView != null)
            mCustomScrollView.setOnTouchListener(new View.OnTouchListener() {
                ScaleGestureDetector mScaleDetector = new ScaleGestureDetector(mContext, new PinchToZoomDetector(webView));
                float lastX = 0.0f, lastY = 0.0f;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Every event goes to the scale detector first, so pinches are tracked even
                    // while the scroll view scrolls.
                    mScaleDetector.onTouchEvent(event);
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {

                        lastX = event.getX();
                        lastY = event.getY();
                        // Each move is copied into a new single-pointer ACTION_MOVE at the same
                        // coordinates with no meta state and dispatched to the WebView.
                        webView.onTouchEvent(MotionEvent.obtain(event.getDownTime(), event.getEventTime(),
                                                                MotionEvent.ACTION_MOVE, lastX, lastY, 0));
                    }
                    // Consuming the event only when two or more fingers are down lets
                    // single-finger drags fall through to normal NestedScrollView scrolling.
                    return event.getPointerCount() > 1;
                }
            });

    }

    public void reloadPage() {
        // Text size is reapplied first, so a changed preference affects both the WebView setting
        // and the body class built during the refetch.
        setWebViewTextSize();

        // Goes through loadPage, so the server, empty-URL and network checks all apply; a null
        // currentUrl loads nothing.
        loadPage(getCurrentUrl());
    }

    public void reloadPageIfTooOld() { // reload the page if it was loaded more than 10 min ago
        // Pages whose URL contains the comment-post path are never reloaded automatically.
        if(getCurrentUrl() != null && getCurrentUrl().toLowerCase().contains(mContext.getString(R.string.gsmarena_any_post_comment_partial_url))) {
            return;
        }

        int now = (int) System.currentTimeMillis();

        // Example: a page stamped 1,000,000 and resumed at 1,700,000 gives 700,000 ms, more than
        // 600,000, so it reloads; resumed at 1,500,000 the 500,000 ms gap keeps it.
        if(pageLoadedTimestamp != 0 && ((now - pageLoadedTimestamp) > MAX_PAGE_AGE_MS)) {
            reloadPage();

            AppUtils.showToast(mContext, mContext.getString(R.string.refreshing));

            // The host scrolls back to the top only for these two activity types; other hosts keep
            // their scroll position after the reload.
            if(BothNavigationActivity.class.isAssignableFrom(mActivity.getClass())) {
                ((BothNavigationActivity) mActivity).scrollVertically(0);
            } else if(GSMArenaBottomNavigationActivity.class.isAssignableFrom(mActivity.getClass())) {
                ((GSMArenaBottomNavigationActivity) mActivity).scrollVertically(0);
            }
        }
    }

    public void setWebViewTextSize() {
        // Compares the preference with the three label strings; any other value leaves the WebView
        // text size as it was.
        prefTextSize = AppPreference.getInstance(mContext).getTextSize();
        if (prefTextSize.equals(mContext.getResources().getString(R.string.small_text)))
            webView.getSettings().setTextSize(WebSettings.TextSize.SMALLER);
        else if (prefTextSize.equals(mContext.getResources().getString(R.string.default_text)))
            webView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
        else if (prefTextSize.equals(mContext.getResources().getString(R.string.large_text)))
            webView.getSettings().setTextSize(WebSettings.TextSize.LARGER);

    }

    private boolean isNetworkAvailable(Context context) {
        // Connectivity is read through the SpoofWifiPatch wrappers; the result is true only when
        // an active network exists and reports connected.
        ConnectivityManager connectivityManager
                = (ConnectivityManager) SpoofWifiPatch.getSystemService(context, Context.CONNECTIVITY_SERVICE);
        return SpoofWifiPatch.getActiveNetworkInfo(connectivityManager) != null && SpoofWifiPatch.isConnected(SpoofWifiPatch.getActiveNetworkInfo(connectivityManager));
    }

    public void loadPage(String url) {
        // The order of checks matters: server allowance, then empty input, then connectivity. Only
        // the offline case reaches onNetworkError; the first two return silently.
        if(!AppUtils.appLaunchAllowedByServer(mActivity)) {
            return;
        }

        if (url == null || url.isEmpty()) return;

        if (isNetworkAvailable(mContext)) {

            // currentUrl is updated before dispatch, so after a tel: or document link reloadPage
            // replays that link.
            setCurrentUrl(url);
            
            // Dial, message, mail, YouTube and map links go to whatever app handles ACTION_VIEW;
            // vnd.youtube and geo: match anywhere in the URL, not only as a prefix.
            if (url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("smsto:") ||
                    url.startsWith("mms:") || url.startsWith("mmsto:") || url.startsWith("mailto:")
                    || url.contains("vnd.youtube") || url.contains("geo:")) {
                invokeNativeApp(url);
            } else if (url.contains( "?target=blank" )) {
                // Every ?target=blank marker is removed before the URL goes to an external app;
                // for example page.php?target=blank becomes page.php.
                url = url.replace( "?target=blank", "" );
                invokeNativeApp( url );
            } else if (url.endsWith(".doc") || url.endsWith(".docx") || url.endsWith(".xls") ||
                    url.endsWith(".xlsx") || url.endsWith(".pptx") || url.endsWith(".pdf")) {
                // Let Google Docs try to display this
                // Prefix the URL
                webView.loadUrl(GOOGLE_DOCS_VIEWER + url);
                // The docs viewer gets zoom controls even when the zoom preference is off, and
                // they stay enabled for later pages until initWebView runs again.
                webView.getSettings().setBuiltInZoomControls( true );
            } else {
                // Everything else is fetched and rewritten off the UI thread by LoadData,
                // including report.PDF or a .pdf with a query string, since the extension test is
                // case-sensitive and looks only at the URL's end.
                new LoadData(url).execute();
            }
        } else {
            webListener.onNetworkError();
        }
    }

    /**
     * Fetches and rewrites one page on a background thread, then shows it on the UI thread; the
     * result travels through the shared currentHTML field instead of the task's return value.
     */
    private class LoadData extends AsyncTask<Void, Void, Void> {

        String webUrl;

        public LoadData(String _webUrl) {
            webUrl = _webUrl;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            currentHTML = parseGSMArenaPage(webUrl); // we always wait for the full and complete parsing of the page first
            
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            
            if (currentHTML.isEmpty()) { // the fetch failed: timeout, server error or no connection
                webListener.onNetworkError();
                return;
            }

            // Registering under the same name on every load replaces the previous object; page
            // scripts see the interface from the next page load on, which the following call
            // starts.
            webView.addJavascriptInterface(new JsScrollDisablerInjectObject(), "ScrollDisabler");
            
            // Using the page URL as base makes relative links and resources resolve against the
            // site, and tapped links reach shouldOverrideUrlLoading as full site URLs.
            webView.loadDataWithBaseURL(webUrl, currentHTML, "text/html", null, null);
            webView.getSettings().setDefaultTextEncodingName("UTF-8");

            webListener.onLoaded();
        }
    }

    /**
     * Returns the rewritten page HTML, or an empty string when the request or decoding throws;
     * LoadData treats empty as a network error.
     */
    private String parseGSMArenaPage(String webUrl) {
        String sessionID = AppUtils.getSessionID(mContext);
        String nSort = AppUtils.getnSortCookie(mContext);

        Document gsmarenaHTMLDocument = null;
        try {
            Connection con;

            ArrayMap<String, String> cookieMap = new ArrayMap<String, String>();
            // Cookies are sent by hand because Jsoup does not use the WebView's CookieManager: the
            // theme in night mode, the session when one is stored, and the data-saver flag.
            if(AppUtils.inAppRunningInNightMode(mContext))
                cookieMap.put("sTheme", AppUtils.getCurrentAppCssCookieThemeName(mContext));

            if (sessionID != null)
                cookieMap.put("sLoginCookie", sessionID); // session id

            if (AppUtils.isDataSaverEnabled(mContext))
                cookieMap.put("sDataSaver", "true");


            // Both branches build the same connection; the cookie map is attached only when it has
            // entries.
            if (!cookieMap.isEmpty())
                con = Jsoup.connect(webUrl)
                        .userAgent(userAgent)
                        .cookies(cookieMap);
            else
                con = Jsoup.connect(webUrl)
                        .userAgent(userAgent);

            // nSort is added on top of the map cookies, so it is sent even when the map is empty.
            if(nSort != null) // sort comments
                con.cookie("nSort", nSort);

            // 100 * 1000 ms gives a 100-second request timeout; hitting it throws, which ends in
            // the empty-string return.
            con.timeout(100 * 1000);


            // The body is decoded with the charset set in AppUtils rather than the one in the
            // response headers, and output uses the same charset.
            String gsmarenaServerCharEncoding = AppUtils.getServerCharEncoding(mContext);

            

            Connection.Response response = con.execute();
            
            

            gsmarenaHTMLDocument = Jsoup.parse(new String(response.bodyAsBytes(), gsmarenaServerCharEncoding));

            gsmarenaHTMLDocument.outputSettings().charset(gsmarenaServerCharEncoding);

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        if (gsmarenaHTMLDocument == null) return "";

        /**
         *  Save the phone to the visited phone history if this is a specs page
         **/
        new FetchPhoneDataIFSpecsPage(webUrl, gsmarenaHTMLDocument).execute();


        // The header and footer are removed in the DOM before the head is rewritten as text.
        gsmarenaHTMLDocument.select("#header").remove();

        gsmarenaHTMLDocument.select("footer").remove(); // it's outside #header
        
        
        // - remove ads 
        gsmarenaHTMLDocument.select("div[id^=\"div-gpt-ad-\"]").remove(); // remove ads 
        gsmarenaHTMLDocument.select("div[class*=\"adv-\"]").remove(); // remove ads 
        gsmarenaHTMLDocument.select("div[class*=\"-adv\"]").remove(); // remove ads 

        // The head is edited as a string because the viewport and navigation fixes are literal
        // replacements. Each script regex drops a whole script element: the marker must appear
        // before the first < after <script, and the lazy match then ends at the first closing
        // script tag.
        String headHTML = gsmarenaHTMLDocument.select("head").get(0).toString();
        
        headHTML = headHTML
                .replace("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, maximum-scale=1, minimum-scale=1\">", "<meta name=\"viewport\" content=\"width=device-width, height=0\">")
                .replace("window.location=selected;", mContext.getString(R.string.javascript_fix_review_navigation_selector_jumpto_replace))
                .replaceAll("<script(?s:[^<])*cookielaw.org(?s:.)*?<\\/script>", "")
                .replaceAll("<script(?s:[^<])*uniconsent.com(?s:.)*?<\\/script>", "")
                .replaceAll("<script(?s:[^<])*image-gallery.js(?s:.)*?<\\/script>", "")
                ;

        // The original head is removed and the edited copy is prepended to html, so from here on
        // select("head").get(0) finds the re-parsed head.
        gsmarenaHTMLDocument.select("head").get(0).remove();

        gsmarenaHTMLDocument.select("html").prepend(headHTML);

        // Later injections are appended to the end of the new head, after the page's own styles
        // and scripts.
        gsmarenaHTMLDocument.select("head").get(0).append(mContext.getString(R.string.css_inject_phone_finder_endless_dropdowns));

        if (AppPreference.getInstance(mContext).getTextSize().equals(mContext.getResources().getString(R.string.small_text))) {

            // Smaller home-page thumbnails are injected only when the small text size is selected.
            gsmarenaHTMLDocument.select("head").get(0).append(mContext.getString(R.string.css_inject_smaller_home_page_thumbnails));
        }
        
        // The session cookie is also written from inside the page through document.cookie on the
        // site's parent domain, matching the sLoginCookie sent with the fetch; with no session, an
        // expiry in the past deletes any stale copy.
        if (sessionID != null) {
        	final String cookie = "sLoginCookie=" + sessionID;
            gsmarenaHTMLDocument.select("head").get(0).append("<script>document.cookie = \"" + cookie + "; domain=.welnoria.com; path=/\";</script>");
        } else {
        	final String cookie = "sLoginCookie=";
            gsmarenaHTMLDocument.select("head").get(0).append("<script>document.cookie = \"" + cookie + "; domain=.welnoria.com; path=/; expires=Thu, 01 Jan 1970 00:00:01 GMT;\";</script>");
        }

        // The theme follows the same pattern: set in night mode and expired otherwise, mirroring
        // the sTheme cookie sent with the fetch.
        if(AppUtils.inAppRunningInNightMode(mContext)) {
            String themeCookieName = AppUtils.getCurrentAppCssCookieThemeName(mContext);
            gsmarenaHTMLDocument.select("head").get(0).append("<script>document.cookie = \"sTheme=" + themeCookieName + "; domain=.welnoria.com; path=/\";</script>");
        } else {
            gsmarenaHTMLDocument.select("head").get(0).append("<script>document.cookie = \"sTheme=; domain=.welnoria.com; path=/; expires=Thu, 01 Jan 1970 00:00:01 GMT;\";</script>");
        }

        gsmarenaHTMLDocument.select("head").get(0).append(mContext.getString(R.string.javascript_handle_comment_sorting));

        // Only the first matching login button is rewired: its onclick is cleared and its href
        // points at the login URL, so a tap is caught by shouldOverrideUrlLoading and opens
        // GSMArenaLoginActivity.
        Elements accountControlButtons = gsmarenaHTMLDocument.select("a.account-control-buttons[onclick^=toggleLogin]");

        if(!accountControlButtons.isEmpty()) {
            accountControlButtons.first().attr("onclick", "").attr("href", mContext.getString(R.string.gsmarena_login_url)); // replace login button
        }

        gsmarenaHTMLDocument.select("body").get(1).append(mContext.getString(R.string.javascript_fix_review_navigation_selector_footer_current_page_getter)); // body #2, body #1 is replaced during parsing
        gsmarenaHTMLDocument.select("body").get(1).append(mContext.getString(R.string.javascript_disable_scroll_listener)); // body #2, body #1 is replaced during parsing


        // The body's whole class list is replaced with "app text-" plus prefTextSize; a cached
        // size of Large gives class app text-Large.
        String appInitLevel2Class = "app text-" + prefTextSize;
        gsmarenaHTMLDocument.select("body").get(1).attr("class", appInitLevel2Class); // body #2, body #1 is replaced during parsing


        // youtube playlist: https://www.youtube.com/embed/videoseries?list=TPezVzgzv2Xr1PYpf2i7JWih = https://www.youtube.com/playlist?list=TPezVzgzv2Xr1PYpf2i7JWih
        // youtube video: https://www.youtube.com/embed/JoMAqjk8f5Y = vnd.youtube://JoMAqjk8f5Y
        Elements youtubeFrames = gsmarenaHTMLDocument.select("iframe[src*=\"youtube.com\"]");

        if(!youtubeFrames.isEmpty()) {
            for(Element e : youtubeFrames) {
                // The iframe is forced visible, and the play-in-app button is inserted right after
                // it with its ## placeholder replaced by the link.
                e.attr("style", "display: block;");

                String link = e.attr("src");
                String button = mContext.getString(R.string.html_youtube_play_in_external_app_button);

                String[] parts = link.split("\\/"); // embed/JoMAqjk8f5Y or embed/videoseries?list=TPezVzgzv2Xr1PYpf2i7JWih

                String linkProtocol;

                if(parts.length > 0) {
                    linkProtocol = parts[parts.length - 1];

                    String[] idParts;

                    idParts = linkProtocol.split("list=");

                    // A split into more than two parts, from list= appearing twice, adds no
                    // button.
                    if(idParts.length == 1) { // video
                        button = button.replace("##", "vnd.youtube://" + idParts[idParts.length - 1]);

                        e.after(button);
                    } else if(idParts.length == 2) { // playlist
                        button = button.replace("##", "https://www.youtube.com/playlist?list=" + idParts[idParts.length - 1]);

                        e.after(button);
                    }
                }
            }
        }

        Element phoneFinderForm = gsmarenaHTMLDocument.selectFirst("form.phonefinder");

        if(phoneFinderForm != null) { // adds button to the end of the phonefinder form
            phoneFinderForm.append(mContext.getString(R.string.html_phonefinder_bottom_button));
        }

        // These replacements work on the serialized page, head included: ShowImg2 calls are
        // renamed to ShowImgApp, and the other patterns drop listed script tags and widget
        // containers.
        String appHTML = gsmarenaHTMLDocument.outerHtml()
                .replace("javascript:ShowImg2(", "javascript:ShowImgApp(")
                .replaceAll("<script.+?swiper.js.+?<\\/script>", "") // swiper.js
                .replaceAll("<script>[^\\>]+?counter-js.php[^\\>]+?<\\/script>", "") // counter & devcounter
                .replace("<script async src=\"https://epnt.ebay.com/static/epn-smart-tools.js\"></script>", "")
                .replaceAll("<script[^\\>]+?www\\.91-cdn\\.com[^\\>]+?><\\/script>", "") // 91mobiles widget
                .replaceAll("<li>[\\s]*?<div[^\\>]+?91m_widget_store[^\\>]+?><\\/div>[\\s]*?<\\/li>", "") // 91mobiles widget container
                .replaceAll("<script(?s:[^<])*powerad.ai(?s:.)*?<\\/script>", "") // powerad.ai
                .replaceAll("<script(?s:[^<])*pgGlobalSettings(?s:.)*?<\\/script>", "") // playground
                .replaceAll("<script(?s:[^<])*adsbygoogle(?s:.)*?<\\/script>", "") // google ads
                .replaceAll("<script(?s:[^<])*waitGEO(?s:.)*?<\\/script>", "") // geo test
                .replaceAll("http://127.0.0.1/source_code=@Office for Strategic Reduction of Google Dependence/", "")
                ;
        
        
        // - regex replacements should always last
        appHTML = ExecuteGSMArenaInitRegexReplacements(mContext, appHTML);

        return appHTML;
    }

    /**
     * Applies the rules stored as a serialized list under the Regex preference, in stored order,
     * each one on the output of the previous. A missing, empty or unreadable setting returns the
     * HTML unchanged, but an invalid pattern throws from replaceAll or replaceFirst, and nothing
     * here catches it.
     */
    private String ExecuteGSMArenaInitRegexReplacements(Context context, String appHTML) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String json = prefs.getString("Regex", null);

        if(json == null || json.isEmpty()) return appHTML;


        ArrayList<GSMArenaServerConfigRegexObject> myCollection = null;

        try {
            // The cast is unchecked: an object that is not an ArrayList fails here with
            // ClassCastException, which the catch does not cover, and wrong element types fail in
            // the loop.
            myCollection = (ArrayList<GSMArenaServerConfigRegexObject>) ObjectSerializer.deserialize(json);
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();

            return appHTML;
        }

        if(myCollection == null || myCollection.isEmpty()) return appHTML;

        
        for (GSMArenaServerConfigRegexObject regexObject : myCollection) {
            if (regexObject.bReplaceAll) {
                // bReplaceAll chooses replaceAll over replaceFirst; sReplacement follows Matcher
                // syntax, so $1 refers to a group of sRegex.
                appHTML = appHTML.replaceAll(regexObject.sRegex, regexObject.sReplacement);
                
            } else {
                appHTML = appHTML.replaceFirst(regexObject.sRegex, regexObject.sReplacement);
                
            }
        }
        
        return appHTML;
    }

    /**
     * Saves the phone from a specs page into the visitedPhoneHistory preference, a JSON array of
     * ten PhoneSearchEntry slots, most recent first; other pages leave it untouched.
     */
    private class FetchPhoneDataIFSpecsPage extends AsyncTask<Void, Void, Void> {

        String webUrl;
        Element content;

        int phoneID;
        String phoneName;
        String phoneURL;
        String picUrl;

        public FetchPhoneDataIFSpecsPage(String _webUrl, Element _gsmarenaHTMLPage) {
            webUrl = _webUrl;
            content = _gsmarenaHTMLPage;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The pattern is anchored at the start and [^-]+ cannot cross a hyphen, so it matches
            // only when the URL's first hyphen is followed by digits and .php; a path ending
            // brand_model-1234.php with no earlier hyphen gives ID 1234.
            String regex = "^([^-]+)-([0-9]+)\\.php";
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(webUrl);

            if (webUrl.toLowerCase().contains(mContext.getString(R.string.site_root_url)) && webUrl.toLowerCase().contains("_") && m.find()) {

                // parseInt throws NumberFormatException for a digit run beyond int range.
                phoneID = Integer.parseInt(m.toMatchResult().group(2));

                // Pages without an h1 are skipped before anything is written.
                if(content.selectFirst("h1") == null) return null;

                phoneName = content.selectFirst("h1").html();
                phoneURL = webUrl;
                
                picUrl = content.selectFirst("div.specs-cp-pic-rating img").attr("src");
                

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                SharedPreferences.Editor editor = prefs.edit();

                String visitedPhoneHistoryStr = prefs.getString("visitedPhoneHistory", "");

                Gson gson = new Gson();

                if (!visitedPhoneHistoryStr.isEmpty()) { // move the current phone to the top of the history
                    
                    PhoneSearchEntry vpHistory[] = gson.fromJson(visitedPhoneHistoryStr, PhoneSearchEntry[].class);
                    
                    // The rebuilt history always has ten slots; unused ones stay null, Gson writes
                    // them as null, and the null check below skips them on the next read.
                    PhoneSearchEntry finalVpHistory[] = new PhoneSearchEntry[10];
                    
                    // Slot 0 is reserved for the current phone, so older entries fill slots 1 to 9
                    // in stored order, dropping any with the same phoneID and any beyond the
                    // ninth. Example: stored [A, B, C] while visiting B gives [B, A, C, null,
                    // ...].
                    int count = 1;
                    
                    for (PhoneSearchEntry i : vpHistory) {
                        if (i != null) {
                            if (phoneID == i.getPhoneID()) {
                                continue;
                            }
                            else if (count < 10){
                                finalVpHistory[count] = i;
                                count++;
                            }
                        }
                    }

                    finalVpHistory[0] = new PhoneSearchEntry(phoneID, phoneName, phoneURL, picUrl);
                                    
                    // remove and putString on the same editor still store the new value, because
                    // an editor applies removals before puts.
                    editor.remove("visitedPhoneHistory");
                    
                    editor.putString("visitedPhoneHistory", gson.toJson(finalVpHistory));
                    
                    editor.apply();
                } else {
                    
                    // First visit: a ten-slot array with only slot 0 filled, the same shape the
                    // other branch writes.
                    PhoneSearchEntry[] finalVpHistory = new PhoneSearchEntry[10];
                    finalVpHistory[0] = new PhoneSearchEntry(phoneID, phoneName, phoneURL, picUrl);
                    editor.remove("visitedPhoneHistory");
                    editor.putString("visitedPhoneHistory", gson.toJson(finalVpHistory));
                    editor.apply();
                }

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

        }
    }

    // ********************** File handler starts **********************
    public void invokeImagePickerActivity() {
        // Permission request code 113; when write permission is not already granted, no picker
        // starts here and mFilePathCallback stays pending until uploadFile or cancelUpload answers
        // it.
        if (PermissionUtils.isPermissionGranted(mActivity, PermissionUtils.SD_WRITE_PERMISSIONS, 113)) {
            Intent i = FilePicker.getPickFileIntent(mActivity);

            if (fragment == null)
                mActivity.startActivityForResult(i, KEY_FILE_PICKER);
            else fragment.startActivityForResult(i, KEY_FILE_PICKER);
        }
    }

    /**
     * A non-null path wins and becomes a file URI; otherwise the intent's data URI is used. If
     * neither yields a URI the page receives null, the same as a cancel. intent must be non-null
     * whenever path is null.
     */
    public void uploadFile(Intent intent, String path) {
        Uri[] result = null;

        if (path != null) {
            File imageFile = new File(path);
            Uri imageUri = Uri.fromFile(imageFile);
            result = new Uri[]{imageUri};
        }

        if (result == null) {//Different way to receive image
            String dataString = intent.getDataString();
            if (dataString != null) {
                result = new Uri[]{Uri.parse(dataString)};
            }
        }

        // The callback is cleared after its answer, so a later cancelUpload or a new chooser
        // cannot answer it twice.
        if (mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(result);
            mFilePathCallback = null;
        }
    }

    public void cancelUpload() {
        // Answers a pending chooser with null; when none is pending it only clears the field.
        if (mFilePathCallback != null)
            mFilePathCallback.onReceiveValue(null);
        mFilePathCallback = null;
    }

    // ********************** File handler ends **********************

    public void loadPreviousPage() {
        webView.goBack();
    }

    public boolean hasHistory() {
        return webView.canGoBack();
    }

    /**
     * Closes the shared VideoView and reports the hide to the page; it runs from onHideCustomView
     * and from onPause.
     */
    private void dismissCustomView() {
        if (videoView != null)
            videoView.dismiss(mActivity);
        //must call this to inform the website
        if (videoViewCallback != null)
            videoViewCallback.onCustomViewHidden();
    }

    public void onResume() {
        if (webView != null)
            webView.onResume();

        // Resuming also runs the stale-page check, so coming back after more than ten minutes
        // reloads the page.
        reloadPageIfTooOld();
    }

    public void onPause() {
        if (webView != null)
            webView.onPause();

        //If the video view is open then close it
        dismissCustomView();
    }

    /**
     * Opens the URL with ACTION_VIEW from the activity; when no app handles it, startActivity
     * throws ActivityNotFoundException, which nothing here catches.
     */
    private void invokeNativeApp(String url)
    {
        Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( url ) );
        mActivity.startActivity( intent );
    }

    /**
     * Uses permission request code 112 and downloadUrl from the last DownloadListener call;
     * without the permission nothing is queued. The file name is guessed from the URL alone, since
     * no content disposition or MIME type is passed.
     */
    public void downloadFile() {
        if (PermissionUtils.isPermissionGranted(mActivity, PermissionUtils.SD_WRITE_PERMISSIONS, 112)) {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
            request.allowScanningByMediaScanner();
            // The notification is shown while downloading and stays after completion; the file
            // goes to the public Downloads folder.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(downloadUrl, null, null));
            // DownloadManager is obtained through SpoofWifiPatch.getSystemService, like the
            // connectivity service in isNetworkAvailable.
            DownloadManager dm = (DownloadManager) SpoofWifiPatch.getSystemService(mContext, Context.DOWNLOAD_SERVICE);
            dm.enqueue(request);
        }
    }
}
