/*
 * Builds, but does not start, an intent for any app that can return an openable image.
 */
package com.welnoria.android.utility;

import android.app.Activity;
import android.content.Intent;

public final class FilePicker {

    /** Lets the user pick an image to upload to the page. */
    public static Intent getPickFileIntent(Activity activity) {
        return new Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/*");
    }

    private FilePicker() {
    }
}
