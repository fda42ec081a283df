package com.fennolor.lib.utility;

import android.os.Build;
import android.util.DisplayMetrics;

/**
 * Checks of the device the app runs on.
 */
public class CtUtilitySystemCheck {

    /** Screens whose shorter side is at least this many dp get the tablet layouts. */
    private static final int TABLET_MIN_WIDTH_DP = 600;

    public static boolean isTabletDimension(DisplayMetrics metrics) {
        float shortSidePx = Math.min(metrics.widthPixels, metrics.heightPixels);
        return shortSidePx / metrics.density >= TABLET_MIN_WIDTH_DP;
    }

    /** The screen's diagonal in inches. */
    public static double getPhysicalScreenSize(DisplayMetrics metrics) {
        double width = metrics.widthPixels / (double) metrics.xdpi;
        double height = metrics.heightPixels / (double) metrics.ydpi;
        return Math.sqrt(width * width + height * height);
    }

    /** Xiaomi's Hongmi (Redmi) phones. */
    public static boolean isHongmi() {
        String model = Build.MODEL == null ? "" : Build.MODEL.toLowerCase();
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER)
                && (model.contains("hm") || model.contains("hongmi") || model.contains("redmi"));
    }
}
