package com.fennolor.lib.utility;

/**
 * Checksums for data sent to the device.
 */
public class CtUtilityChecksum {

    /** The low byte of the sum of all bytes. */
    public static byte simpleChecksum(byte[] data) {
        int sum = 0;
        for (byte b : data) {
            sum += b & 0xFF;
        }
        return (byte) sum;
    }
}
