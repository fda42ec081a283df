/*
 * Builds little- and big-endian integers from raw bytes, masking each byte to 0..255 so sign
 * extension cannot leak into higher bits, and tests feature bitmasks.
 */
package com.fennolor.lib.soundcoreMgr;

class Utility {
	private static final short BYTE_MASK = 255;

	/*
	 * Bitwise OR between two bytes, produces a 2-byte result
	 */
	static short formShortLE(byte byte0, byte byte1) {
		// For example, bytes 0x34, 0x12 give 0x1234, and 0xFF, 0xFF give -1 once narrowed to
		// short.
		return (short) ((unsigned(byte0)) | (unsigned(byte1) << 8));
	}

	static short formShortLE(byte[] bytes, int index) {
		// Reads bytes[index] and bytes[index + 1], so index + 1 must lie inside the array.
		return formShortLE(bytes[index], bytes[index + 1]);
	}

	/*
	 * Bitwise OR between four bytes, produces a 4-byte result
	 */
	static int formIntLE(byte byte0, byte byte1, byte byte2, byte byte3) {
		// A high bit in byte3 lands in the int sign bit, so the result can be negative.
		return (unsigned(byte0) | (unsigned(byte1) << 8)
				| (unsigned(byte2) << 16) | (unsigned(byte3) << 24));
	}

	static int formIntLE(byte[] bytes, int index) {
		return formIntLE(bytes[index], bytes[index + 1],
				bytes[index + 2], bytes[index + 3]);
	}

	/*
	 * Bitwise OR between eight bytes, produces an 8-byte result (return value
	 * is Java long)
	 */
	static long formLongLE(byte byte0, byte byte1, byte byte2, byte byte3,
			byte byte4, byte byte5, byte byte6, byte byte7) {
		// The widening through ulong matters because Java masks int shift counts to five bits, so
		// an int shifted by 32 would not move.
		return ((ulong(byte0)) | (ulong(byte1) << 8)
				| (ulong(byte2) << 16) | (ulong(byte3) << 24)
				| (ulong(byte4) << 32)| (ulong(byte5) << 40)
				| (ulong(byte6) << 48)| (ulong(byte7) << 56));
	}

	static long formLongLE(byte[] bytes, int index) {
		return formLongLE(bytes[index], bytes[index + 1], bytes[index + 2],
				bytes[index + 3], bytes[index + 4], bytes[index + 5],
				bytes[index + 6], bytes[index + 7]);
	}

	static long formLongBE(byte byte0, byte byte1, byte byte2, byte byte3,
			byte byte4, byte byte5, byte byte6, byte byte7) {
		return ((ulong(byte0) << 56) | (ulong(byte1) << 48)
				| (ulong(byte2) << 40) | (ulong(byte3) << 32)
				| (ulong(byte4) << 24)| (ulong(byte5) << 16)
				| (ulong(byte6) << 8)| (ulong(byte7) << 0));
	}

	static long formLongBE(byte[] bytes, int index) {
		return formLongBE(bytes[index], bytes[index + 1], bytes[index + 2],
				bytes[index + 3], bytes[index + 4], bytes[index + 5],
				bytes[index + 6], bytes[index + 7]);
	}

	static boolean isFeatureSupported(int value, int feature) {
		// Every bit of feature must be set in value. For example, value 6 with feature 4 gives
		// true, and feature 0 always gives true.
		return (value & feature) == feature;
	}

	static long ulong(byte value) {
		return value & BYTE_MASK;
	}

	static int unsigned(byte value) {
		return value & BYTE_MASK;
	}
}
