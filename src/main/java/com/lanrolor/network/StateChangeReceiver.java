/*
 * Keeps static flags for network, Wi-Fi, battery and charger state and, after every update, starts
 * or stops the sync services. initializeState reads the current state directly. After that, each
 * received broadcast updates the matching flags, and shouldRunServices combines them with the
 * Wi-Fi-only setting.
 */
package com.lanrolor.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;

import com.lanrolor.LanrolorApi;
import com.lanrolor.logging.FLog;
import com.lanrolor.utils.Connectivity;

public class StateChangeReceiver extends BroadcastReceiver {

    private static final String TAG = StateChangeReceiver.class.getSimpleName();

    /**
     * These starting values hold until initializeState or a broadcast sets them; isPowerConnected
     * starts false.
     */
    private static boolean isBatteryOkay = true;
    private static boolean isPowerConnected;
    private static boolean isNetworkOkay = true;
    private static boolean isNetworkWifi = true;

    public static void initializeState(Context context) {
        isNetworkOkay = Connectivity.isNetworkAvailable(context);
        isNetworkWifi = Connectivity.isActiveNetworkWifi(context);
        // Counts 15 percent or more as okay; later, the system's battery low and okay broadcasts
        // set this flag instead.
        isBatteryOkay = getBatteryLevel(context) >= 15;
        isPowerConnected = isPowerConnected(context);

        startOrStopServices(context);
    }

    public static boolean isPowerConnected(Context ctx) {

        // Passing a null receiver returns the current sticky battery broadcast without registering
        // anything.
        Intent intent = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        return (status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL);
    }

    public static float getBatteryLevel(Context ctx) {

        Intent batteryStatus = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // Error checking that probably isn't needed but could cause problems
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Missing extras give 50, which counts as okay; otherwise a level of 30 on a scale of 100
        // gives 30.0.
        if (level == -1 || scale == -1)
            return 50.0f;

        return ((float) level / (float) scale) * 100.0f;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Actions not listed leave every flag as it is but still re-run the check below.
        switch (intent.getAction()) {
            case Intent.ACTION_BATTERY_OKAY:
                isBatteryOkay = true;
                break;
            case Intent.ACTION_BATTERY_LOW:
                isBatteryOkay = false;
                break;
            case Intent.ACTION_POWER_CONNECTED:
                isPowerConnected = true;
                break;
            case Intent.ACTION_POWER_DISCONNECTED:
                isPowerConnected = false;
                break;
            case ConnectivityManager.CONNECTIVITY_ACTION:
            case WifiManager.WIFI_STATE_CHANGED_ACTION:
                isNetworkOkay = Connectivity.isNetworkAvailable(context);
                isNetworkWifi = Connectivity.isActiveNetworkWifi(context);
                break;
        }

        startOrStopServices(context);
    }

    /**
     * Example: with Wi-Fi-only sync on and the device on mobile data this is false; a low battery
     * is allowed only while power is connected.
     */
    public static boolean shouldRunServices(Context context) {
        return isNetworkOkay
                && (isBatteryOkay || isPowerConnected)
                && (!LanrolorApi.isWifiSyncEnabled(context) || isNetworkWifi);
    }

    public static void startOrStopServices(Context context) {

        FLog.d(TAG, (isNetworkWifi ? "Wifi" : "Network") + " is "
                + ((isNetworkOkay) ? "available" : "unavailable") + ", battery is "
                + ((isBatteryOkay) ? "okay" : "low") + " and "
                + ((isPowerConnected) ? "charging" : "discharging"));

        if (shouldRunServices(context))
            LanrolorApi.startSyncServices(context);
        else
            LanrolorApi.stopSyncServices(context);
    }
}
