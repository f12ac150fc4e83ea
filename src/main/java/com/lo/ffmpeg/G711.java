/*
 * Decodes A-law bytes to linear 16-bit PCM using bit arithmetic rather than a lookup table.
 */
package com.lo.ffmpeg;

/**
 * ITU-T G.711 A-law decoding.
 */
public class G711 {

	/**
	 * Expands the first len A-law bytes of alaw into 16-bit linear samples in linear.
	 */
	public static void alaw2linear(byte[] alaw, short[] linear, int len) {
		// linear must hold at least len entries, and alaw at least len bytes.
		for (int i = 0; i < len; i++) {
			linear[i] = alaw2linear(alaw[i]);
		}
	}

	/**
	 * Example 0x55: aVal is 0, segment 0, t is 8, and the sign bit is clear, so the result is -8.
	 * Example 0xAA: aVal is 0xFF, t is 240 + 264 = 504, segment 7 shifts it left by 6 to 32256,
	 * and the sign bit is set, so the result is +32256.
	 */
	private static short alaw2linear(byte a) {
		int aVal = (a ^ 0x55) & 0xFF;
		int t = (aVal & 0x0F) << 4;
		int seg = (aVal & 0x70) >> 4;
		switch (seg) {
		case 0:
			t += 8;
			break;
		case 1:
			t += 0x108;
			break;
		default:
			t += 0x108;
			t <<= seg - 1;
			break;
		}
		return (short) ((aVal & 0x80) != 0 ? t : -t);
	}

}
