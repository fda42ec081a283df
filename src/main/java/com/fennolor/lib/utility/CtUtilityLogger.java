/*
 * Forwards each message with its tag to android.util.Log at the verbose, debug, info, warning or
 * error level; one warning method also passes a Throwable along.
 */
package com.fennolor.lib.utility;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log used by every part of the app.
 */
public class CtUtilityLogger {

    public static void v(String tag, String msg) {
        // String.valueOf turns a null message into the text "null"; each method here does the
        // same.
        Log.v(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg, Throwable tr) {
        Log.w(tag, String.valueOf(msg), tr);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
