package com.fennolor.lib.utility;

import java.util.UUID;

/**
 * String conversions.
 */
public class CtUtilityString {

    /** 32 hex digits (dashes allowed) to a UUID, most significant digit first. */
    public static UUID toUUID(String hex) {
        String digits = hex.replace("-", "");
        long msb = Long.parseUnsignedLong(digits.substring(0, 16), 16);
        long lsb = Long.parseUnsignedLong(digits.substring(16, 32), 16);
        return new UUID(msb, lsb);
    }

    /** Bytes as two upper-case hex digits each, separated by spaces. */
    public static String hexConvert(byte[] data) {
        if (data == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(hexConvert(data[i]));
        }
        return sb.toString();
    }

    public static String hexConvert(byte value) {
        return String.format("%02X", value & 0xFF);
    }
}
