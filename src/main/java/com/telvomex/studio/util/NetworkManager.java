/*
 * Keeps a static ConnectivityManager, so any code can ask whether the active network is connected
 * once init has run.
 */
package com.telvomex.studio.util;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Holds the ConnectivityManager given at application start.
 */
public class NetworkManager {

    private static ConnectivityManager connectivityManager;

    public static void init(ConnectivityManager manager) {
        connectivityManager = manager;
    }

    public static boolean isConnectedToInternet() {
        // Before init, or after init(null), every check reports no connection.
        if (connectivityManager == null) return false;
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
