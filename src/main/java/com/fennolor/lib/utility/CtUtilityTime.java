package com.fennolor.lib.utility;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Time helpers for the alarm clock.
 */
public class CtUtilityTime {

    private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static Calendar getCurrentTime() {
        return Calendar.getInstance();
    }

    /** Today at the given hour (0-23) and minute, seconds cleared. */
    public static Calendar getTodayAt(int hourOfDay, int minute) {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, hourOfDay);
        time.set(Calendar.MINUTE, minute);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time;
    }

    /** Formats the time with a SimpleDateFormat pattern, e.g. "hh:mm a". */
    public static String getDateTimeString(Calendar time, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(time.getTimeZone());
        return format.format(time.getTime());
    }

    public static String getDateTimeString(Calendar time) {
        return getDateTimeString(time, DEFAULT_PATTERN);
    }
}
