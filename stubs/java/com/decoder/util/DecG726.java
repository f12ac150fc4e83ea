/*
 * Stand-in for the camera SDK's native G.726 decoder (com.decoder.util.DecG726), at the
 * 16 kbit/s rate the app asks for: 2 bits per sample, so 40 bytes become 160 samples, 320 bytes
 * of 16-bit little-endian PCM at 8 kHz. It undoes EncG726's coding (see there): each 2-bit code,
 * low bits first, moves the reconstructed sample by half or one and a half steps, and the step
 * adapts the same way as in the encoder. The state is process-wide; create resets it and may be
 * repeated.
 */
package com.decoder.util;

/**
 * Mirrors EncG726's state updates line for line, so when both are created together and fed the
 * same codes in order, each decoded sample equals the encoder's sPredicted after that code.
 */
public class DecG726 {

	private static final int STEP_MIN = 16;
	private static final int STEP_MAX = 16384;

	private static int sPredicted = 0;
	private static int sStep = STEP_MIN;

	/**
	 * The arguments choose the coding; the app always asks for (0, 2), the 16 kbit/s coding this
	 * stand-in implements, so they are not read.
	 */
	public static synchronized int g726_dec_state_create(byte mode, byte rate) {
		sPredicted = 0;
		sStep = STEP_MIN;
		return 0;
	}

	/**
	 * Decodes inLen bytes of codes from in into out as PCM; outLen[0] is the number of bytes
	 * written, eight for each byte read.
	 */
	public static synchronized int g726_decode(byte[] in, long inLen, byte[] out, long[] outLen) {
		int samples = (int) inLen * 4;
		for (int i = 0; i < samples; i++) {
			int code = (in[i / 4] >> ((i % 4) * 2)) & 0x03;
			int sign = code >> 1;
			int outer = code & 0x01;

			int delta = outer == 1 ? sStep * 3 / 2 : sStep / 2;
			sPredicted += sign == 1 ? -delta : delta;
			sPredicted = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sPredicted));
			sStep = outer == 1 ? sStep * 8 / 5 : sStep * 4 / 5;
			sStep = Math.max(STEP_MIN, Math.min(STEP_MAX, sStep));

			out[i * 2] = (byte) sPredicted;
			out[i * 2 + 1] = (byte) (sPredicted >> 8);
		}
		outLen[0] = samples * 2;
		return 0;
	}
}
