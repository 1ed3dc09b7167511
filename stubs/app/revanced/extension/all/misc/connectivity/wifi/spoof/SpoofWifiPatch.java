/*
 * Stand-in for code that a patcher injects into the app. Its three members, as the app calls
 * them, hand on to Android unchanged.
 */
package app.revanced.extension.all.misc.connectivity.wifi.spoof;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class SpoofWifiPatch {

    public static Object getSystemService(Context context, String name) {
        return context.getSystemService(name);
    }

    public static NetworkInfo getActiveNetworkInfo(ConnectivityManager connectivityManager) {
        return connectivityManager.getActiveNetworkInfo();
    }

    public static boolean isConnected(NetworkInfo networkInfo) {
        return networkInfo.isConnected();
    }

    private SpoofWifiPatch() {
    }
}
