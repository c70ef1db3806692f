package com.lanrolor.utils;

import android.content.Context;

import com.lanrolor.network.StateChangeReceiver;

public class Battery {

    /**
     * Low means below 15 percent and not charging, the same rule StateChangeReceiver applies.
     */
    public static boolean getBatteryLow(Context context) {
        // Exactly 15 percent counts as not low.
        return StateChangeReceiver.getBatteryLevel(context) < 15
                && !StateChangeReceiver.isPowerConnected(context);
    }
}
