package com.fennolor.lib.utility;

import android.content.Context;

/**
 * Intent helpers.
 */
public class CtUtilityIntent {

    /** Makes an intent extra or action name specific to this app by prefixing its package name. */
    public static String getAppSpecificIntent(Context context, String name) {
        return context.getPackageName() + "." + name;
    }
}
