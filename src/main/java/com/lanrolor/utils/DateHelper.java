package com.lanrolor.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formats are not thread safe, so each call returns a new instance.
 */
public class DateHelper {

    /**
     * UTC without a suffix. Parsing reads only the leading part, so "2019-01-31T10:00:00.123Z"
     * is accepted too.
     */
    public static DateFormat getIso8601DateFormat() {
        return inZone("yyyy-MM-dd'T'HH:mm:ss", "UTC");
    }

    public static DateFormat getIso8601DateFormatZ() {
        // 'Z' is a literal: parsing requires it but reads no zone, so the time is taken as UTC.
        return inZone("yyyy-MM-dd'T'HH:mm:ss'Z'", "UTC");
    }

    /**
     * HTTP date header format, for example "Sun, 06 Nov 1994 08:49:37 GMT".
     */
    public static DateFormat getRFC2616DateFormat() {
        // zzz in the GMT zone formats as "GMT", as the header requires.
        return inZone("EEE, dd MMM yyyy HH:mm:ss zzz", "GMT");
    }

    public static DateFormat getLocalizedShortDateTimeFormat() {
        // These two follow the device locale and default time zone.
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    }

    public static DateFormat getLocalizedShortDateFormat() {
        return DateFormat.getDateInstance(DateFormat.SHORT);
    }

    private static DateFormat inZone(String pattern, String zone) {
        // Locale.US keeps English day and month names and ASCII digits whatever the device locale.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(zone));
        return format;
    }
}
