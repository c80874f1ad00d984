/*
 * Answers connectivity questions statically, and every check goes through isConnected with or
 * without the Wi-Fi requirement.
 */
package com.obritra.Adan.beautiful;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network checks of the download cache. Until init has been given a Context every check
 * answers true.
 */
final class NetworkUtils {
    private static Context context;

    private NetworkUtils() {
    }

    /**
     * Call this once before the checks; keeping getApplicationContext rather than the caller's
     * context avoids holding an Activity in this static field.
     */
    static void init(Context context) {
        NetworkUtils.context = context.getApplicationContext();
    }

    /**
     * Whether a network is connected.
     */
    static boolean isOnline() {
        return isConnected(false);
    }

    /**
     * Whether downloaded files may be kept: on Wi-Fi.
     */
    static boolean isCacheEnabled() {
        return isConnected(true);
    }

    /**
     * Whether queued downloads may start: a network is connected.
     */
    static boolean isDownloadAllowed() {
        return isConnected(false);
    }

    private static boolean isConnected(boolean wifiOnly) {
        if (context == null) {
            return true;
        }
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Needs an active network that reports connected; with wifiOnly its type must also be
        // TYPE_WIFI, so on mobile data isOnline and isDownloadAllowed give true but isCacheEnabled
        // gives false.
        return network != null && network.isConnected()
                && (!wifiOnly || network.getType() == ConnectivityManager.TYPE_WIFI);
    }
}
