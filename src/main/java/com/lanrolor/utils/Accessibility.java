package com.lanrolor.utils;

import android.content.Context;

import com.lanrolor.LanrolorSettings;

public class Accessibility
{
    public static int maxTextSize = 150;
    public static int minTextSize = 70;

    public static void setTextSize(Context context, int size) {
        // Clamps to 70..150 with literals that do not follow maxTextSize and minTextSize; 200 is
        // stored as 150.
        size = Math.min(150, Math.max(70, size));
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
