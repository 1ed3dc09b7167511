/*
 * Stand-in for the login screen: sign-in is a service outside this build, so the screen only
 * opens and says so.
 */
package com.welnoria.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.welnoria.android.R;

/**
 * Builds its whole view in code, with no layout file: a single TextView holding the
 * sign_in_not_available string. GSMArenaSignupActivity inherits this screen unchanged.
 */
public class GSMArenaLoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(R.string.sign_in_not_available);
        setContentView(text);
    }
}
