/*
 * Estimates the screen diagonal in inches from pixel counts and dpi, and treats a device as a
 * tablet at 7 inches or more. For example, 1200x1920 pixels at 320 dpi gives about 7.1 inches.
 */
package com.lanrolor.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public class DeviceMetrics
{
	public static double getDiagonalInches() {
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		float yInches= dm.heightPixels/dm.ydpi;
		float xInches= dm.widthPixels/dm.xdpi;
		return Math.sqrt(xInches*xInches + yInches*yInches);
	}

	public static boolean isTablet() {
		return getDiagonalInches() >= 7.0;
	}
}
