/*
 * Describes the running Android device for upload. getCurrent fills it from Build fields and a
 * tablet check, and toString joins the fields into one line.
 */
package com.lanrolor.models.dto;

import android.os.Build;

import com.lanrolor.utils.DeviceMetrics;

public class DeviceDTO {
    public String model;
    public String type;
    public String browser;
    public String OS;
    public String OSVersion;

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Keeps the maker from being written twice: maker M with model "M 5" gives "M 5", and
        // model "5" gives "M 5".
        if (model.startsWith(manufacturer))
            return model;
        else
            return manufacturer + " " + model;
    }

    public static DeviceDTO getCurrent() {
        DeviceDTO result = new DeviceDTO();
        result.model = getDeviceName();
        result.browser = "Not_A_Browser";
        result.OS = "Android";
        result.OSVersion = Build.VERSION.RELEASE;

        result.type = DeviceMetrics.isTablet() ? "Tablet" : "Smartphone";
        return result;
    }

    @Override
    public String toString() {
        // Gives one line such as "M 5 (Tablet) Android v" followed by the release string.
        return model + " (" + type + ") " + OS + " v" + OSVersion;
    }
}
