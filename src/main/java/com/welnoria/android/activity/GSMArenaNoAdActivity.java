/*
 * Hosts one site page: onCreate builds the layout from getLayoutId, ties a WebEngine to its
 * WebView and to pageListener, then loads getPageUrl. Lifecycle calls, Back and file-picker
 * results go to the engine; subclasses override the layout, the URL and the stale-reload hook.
 */
package com.welnoria.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.core.widget.NestedScrollView;

import com.welnoria.android.R;
import com.welnoria.android.utility.AppUtils;
import com.welnoria.android.webengine.WebEngine;
import com.welnoria.android.webengine.WebListener;

/**
 * The page screen: shows the site page named by the "url" extra through the web engine, with the
 * "title" extra as its title.
 */
public class GSMArenaNoAdActivity extends Activity {
    protected WebEngine webEngine;
    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the findViewById calls, since both views come from this layout; every
        // layout returned by getLayoutId needs the progressBar and webView ids.
        setContentView(getLayoutId());
        progressBar = findViewById(R.id.progressBar);
        webView = findViewById(R.id.webView);
        String title = getIntent().getStringExtra("title");
        // A null title extra keeps the activity's default title; onPageTitle can later replace it
        // with the page's own title.
        if (title != null) setTitle(title);

        webEngine = new WebEngine(webView, this);
        webEngine.initWebView();
        // Set before loadPage so the listener is in place when the first load starts.
        webEngine.initListeners(pageListener);
        webEngine.loadPage(getPageUrl());
    }

    protected int getLayoutId() {
        return R.layout.activity_page;
    }

    protected String getPageUrl() {
        return getIntent().getStringExtra("url");
    }

    /** Whether a page that has grown too old reloads when the screen comes back. */
    protected boolean reloadsStalePage() {
        return true;
    }

    public void scrollVertically(int y) {
        // findViewById returns null when the current layout has no mainScrollView, and scrollTo
        // then throws.
        NestedScrollView scrollView = findViewById(R.id.mainScrollView);
        scrollView.scrollTo(0, y);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With reloads off, only the WebView itself resumes, so the engine's resume handling is
        // skipped.
        if (reloadsStalePage()) webEngine.onResume();
        else webView.onResume();
    }

    @Override
    protected void onPause() {
        webEngine.onPause();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back first walks the engine's page history; only an empty history closes the screen.
        if (webEngine.hasHistory()) webEngine.loadPreviousPage();
        else super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != WebEngine.KEY_FILE_PICKER) return;
        // A cancelled pick, or a result without data, goes to cancelUpload instead.
        if (resultCode == RESULT_OK && data != null) webEngine.uploadFile(data, null);
        else webEngine.cancelUpload();
    }

    /**
     * The engine's listener. It is a member, not the activity itself, because its onStart would
     * otherwise be the activity's lifecycle onStart.
     */
    private final WebListener pageListener = new WebListener() {
        @Override
        public void onStart() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onProgress(int progress) {
            progressBar.setProgress(progress);
        }

        @Override
        public void onPageTitle(String title) {
            // Null or empty page titles are ignored, so the current title stays.
            if (title != null && !title.isEmpty()) setTitle(title);
        }

        @Override
        public void onLoaded() {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onNetworkError() {
            progressBar.setVisibility(View.GONE);
            AppUtils.showToast(GSMArenaNoAdActivity.this, getString(R.string.no_network));
        }
    };
}
