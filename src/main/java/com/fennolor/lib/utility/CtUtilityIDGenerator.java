package com.fennolor.lib.utility;

/**
 * Ids shared across the app.
 */
public class CtUtilityIDGenerator {

    public static final int NOTIFICATION_ID_QUICK_CONTROL = 1001;
}
