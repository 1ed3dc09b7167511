/*
 * Stand-in for the signup screen: sign-in is a service outside this build, so the screen only
 * opens and says so, as the login stand-in does.
 */
package com.welnoria.android.activity;

public class GSMArenaSignupActivity extends GSMArenaLoginActivity {
}
