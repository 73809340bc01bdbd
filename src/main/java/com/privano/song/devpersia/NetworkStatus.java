package com.privano.song.devpersia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's connectivity, for the services and the screen alike. AudioApplication hands it the
 * application context before any activity or service starts.
 */
public final class NetworkStatus {
    private static ConnectivityManager connectivity;

    private NetworkStatus() {
    }

    static void init(Context context) {
        connectivity = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isConnected() {
        NetworkInfo info = connectivity != null ? connectivity.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * Queued downloads start by themselves only on a connection that is not metered.
     */
    public static boolean canAutoDownload() {
        return isConnected() && !connectivity.isActiveNetworkMetered();
    }
}
