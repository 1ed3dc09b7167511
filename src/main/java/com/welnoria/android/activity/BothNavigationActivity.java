package com.welnoria.android.activity;

/**
 * A navigation page screen; it scrolls to the top with the page screen's scrollVertically when a
 * stale page reloads. It has no navigation menu of its own.
 */
public class BothNavigationActivity extends GSMArenaNoAdActivity {
}
