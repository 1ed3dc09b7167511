package com.welnoria.android.activity;

import com.welnoria.android.R;

/**
 * The page screen without the scroll container, whose page does not reload when it grows old:
 * for pages that handle their own touches, such as the 3D view.
 */
public class GSMArenaNoAdNoScrollNoRefreshActivity extends GSMArenaNoAdActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_page_no_scroll;
    }

    @Override
    protected boolean reloadsStalePage() {
        return false;
    }
}
