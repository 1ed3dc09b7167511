/*
 * Checks permissions and requests only the missing ones in one system dialog; the answer arrives
 * later in the activity's onRequestPermissionsResult under requestCode.
 */
package com.welnoria.android.utility;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public final class PermissionUtils {
    public static final String[] SD_WRITE_PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** Asks for the permissions not granted yet; true when all of them are granted. */
    public static boolean isPermissionGranted(Activity activity, String[] permissions, int requestCode) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        // When every permission is granted no request is made; an empty permissions array also
        // returns true.
        if (missing.isEmpty()) return true;
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        // False means the request is pending, not refused, so callers must act again once the
        // result arrives.
        return false;
    }

    private PermissionUtils() {
    }
}
