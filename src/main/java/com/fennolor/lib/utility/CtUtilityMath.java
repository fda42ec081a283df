package com.fennolor.lib.utility;

/**
 * Arithmetic helpers.
 */
public class CtUtilityMath {

    /**
     * Maps value linearly from srcMin..srcMax onto dstMin..dstMax (rounded down). Values outside the
     * source range map outside the destination range. An empty source range gives dstMin.
     */
    public static int getValueInRange(int value, int srcMin, int srcMax, int dstMin, int dstMax) {
        if (srcMax == srcMin) {
            return dstMin;
        }
        return dstMin + (int) Math.floor((double) (value - srcMin) * (dstMax - dstMin) / (srcMax - srcMin));
    }
}
