/*
 * Shows one picture page in a WebView below a caption text that lists the gallery alt texts one
 * per line, both taken from the launching intent's extras.
 */
package com.welnoria.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The picture viewer: the picture page at CURRENT_URL, with the gallery's ALT_TAGS as captions.
 */
public class GSMArenaImageViewerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> altTags = getIntent().getStringArrayListExtra("ALT_TAGS");

        TextView captions = new TextView(this);
        // A missing ALT_TAGS extra gives an empty caption; tags ["A", "B"] show as two lines.
        captions.setText(altTags == null ? "" : TextUtils.join("\n", altTags));
        WebView picture = new WebView(this);
        picture.loadUrl(getIntent().getStringExtra("CURRENT_URL"));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(captions);
        // Height 0 with weight 1 lets the WebView fill all the space left under the captions.
        layout.addView(picture, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
    }
}
