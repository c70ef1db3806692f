package com.lanrolor.utils;

import android.content.Context;

import com.lanrolor.LanrolorSettings;

public class Accessibility
{
    public static int maxTextSize = 150;
    public static int minTextSize = 70;

    public static void setTextSize(Context context, int size) {
        // Clamps to minTextSize..maxTextSize; 200 is stored as 150.
        size = Math.min(maxTextSize, Math.max(minTextSize, size));
		LanrolorSettings.TEXTSIZE.set(context, size);
	}

    /**
     *
     * @param context
     * @return returns the currently set text size
     */
    public static int getTextSize(Context context) {
        // Returns 100 when no size has been saved.
        return LanrolorSettings.TEXTSIZE.getInt(context, 100);
    }
}
