package com.welnoria.android.webengine;

/**
 * The object that the page's script sees as ScrollDisabler. The injected
 * javascript_disable_scroll_listener script clears the page's own scroll listener and calls
 * nothing on it, so it has no members.
 */
public class JsScrollDisablerInjectObject {
}
