/*
 * Page-load callbacks from the engine: start, progress and title, then loaded or a network error.
 */
package com.welnoria.android.webengine;

/** What the web engine tells the screen that shows its pages. */
public interface WebListener {
    void onStart();

    void onProgress(int progress);

    void onPageTitle(String title);

    void onLoaded();

    void onNetworkError();
}
