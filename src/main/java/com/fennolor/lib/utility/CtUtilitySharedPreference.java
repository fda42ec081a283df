/*
 * Reads and writes single boolean values in a SharedPreferences file the caller names, opened
 * private to the app on every call.
 */
package com.fennolor.lib.utility;

import android.content.Context;

/**
 * Boolean values kept in a named SharedPreferences file.
 */
public class CtUtilitySharedPreference {

    public static boolean getPreference(Context context, String file, String key, boolean defValue) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getBoolean(key, defValue);
    }

    public static void setPreference(Context context, String file, String key, boolean value) {
        // apply() writes to disk in the background, but a following getPreference already sees the
        // new value.
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }
}
