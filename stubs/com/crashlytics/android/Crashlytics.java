// Stand-in for Crashlytics (Fabric crash reporting), which can't be had: its log calls do nothing.
package com.crashlytics.android;

public class Crashlytics {

    public static void log(int priority, String tag, String msg) {
    }

    public static void logException(Throwable throwable) {
    }
}
