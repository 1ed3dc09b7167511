/*
 * Shows single-button alert dialogs and lets callers react to the button through
 * DialogActionListener.
 */
package com.welnoria.android.utility;

import android.app.Activity;
import android.app.AlertDialog;

public final class DialogUtils {

    public interface DialogActionListener {
        void onPositiveClick();
    }

    /** A dialog with one button; its listener, when there is one, hears the button. */
    public static void showActionDialog(Activity activity, String title, String message, String positive,
                                        final DialogActionListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, (dialog, which) -> {
                    // A null listener turns the button into a plain close; the dialog dismisses on
                    // the click either way.
                    if (listener != null) listener.onPositiveClick();
                })
                .show();
    }

    private DialogUtils() {
    }
}
