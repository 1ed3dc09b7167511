/*
 * Scale listener for a ScaleGestureDetector that applies each pinch step to the WebView.
 */
package com.welnoria.android.utility;

import android.view.ScaleGestureDetector;
import android.webkit.WebView;

/** Zooms the WebView by the pinch's scale factor. */
public class PinchToZoomDetector extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    private final WebView webView;

    public PinchToZoomDetector(WebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        webView.zoomBy(detector.getScaleFactor());
        // Returning true consumes the step, so the detector measures the next factor from the
        // current span.
        return true;
    }
}
