/*
 * Static helpers that read the system's active network from ConnectivityManager.
 */
package com.lanrolor.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Connectivity {

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo activeNetwork = getActiveNetworkInfo(context);
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static boolean isActiveNetworkWifi(Context context) {
        NetworkInfo activeNetwork = getActiveNetworkInfo(context);
        // Checks only the network type, not whether the network is connected, so pair it with
        // isNetworkAvailable when a live Wi-Fi link matters.
        return activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network; both callers treat that as false.
        return cm.getActiveNetworkInfo();
    }
}
