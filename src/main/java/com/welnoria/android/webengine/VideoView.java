/*
 * Process-wide singleton holding at most one black full-screen container. show adds it over
 * android.R.id.content, setVideoLayout puts the video view in it, and dismiss removes both.
 */
package com.welnoria.android.webengine;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The full-screen container, over the activity's content, that shows a page's full-screen video.
 */
public class VideoView {
    private static final VideoView INSTANCE = new VideoView();
    private FrameLayout container;

    public static VideoView getInstance() {
        return INSTANCE;
    }

    public void show(Activity activity) {
        // Clears any earlier container first, so repeated show calls never stack containers.
        dismiss(activity);
        container = new FrameLayout(activity);
        container.setBackgroundColor(Color.BLACK);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(container, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setVideoLayout(View view) {
        // Needs show to have run first; with no container this throws a NullPointerException.
        container.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void dismiss(Activity activity) {
        if (container == null) return;
        container.removeAllViews();
        ViewGroup parent = (ViewGroup) container.getParent();
        // The parent check covers a container already detached from its activity.
        if (parent != null) parent.removeView(container);
        container = null;
    }
}
