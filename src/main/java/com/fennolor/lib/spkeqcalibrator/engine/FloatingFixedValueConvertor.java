/*
 * Converts audio samples between float and 16-bit integer by scaling with 32768.
 */
package com.fennolor.lib.spkeqcalibrator.engine;

public class FloatingFixedValueConvertor {

    private final static float INT16_TO_FLOAT_SCALE = 1.0f / 32768;

    public static short Float32ToInt16(float f) {
        // The cast truncates toward zero; 1.0f gives 32768, which is clamped to 32767.
        int sample = (int) (f * 32768);
        return (sample >  32767) ? 32767 :
                (sample < -32768) ? -32768 : (short) sample;
    }

    public static float Int16ToFloat32(short n) {
        return n * INT16_TO_FLOAT_SCALE;
    }
}
