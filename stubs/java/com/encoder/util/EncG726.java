/*
 * Stand-in for the camera SDK's native G.726 encoder (com.encoder.util.EncG726), at the
 * 16 kbit/s rate the app asks for: 2 bits per sample, so 320 bytes of 16-bit little-endian PCM
 * (160 samples at 8 kHz) become 40 bytes. Not bit-exact ITU G.726 but the same shape: an
 * adaptive 2-bit quantiser of the difference from the last reconstructed sample (bit 1 the sign,
 * bit 0 inner/outer level; the step grows by 1.6 after an outer level and shrinks by 0.8 after an
 * inner one). Codes are packed four to a byte, first sample in the low bits. DecG726 undoes it.
 * The state is process-wide; create and destroy both reset it and may be repeated.
 */
package com.encoder.util;

/**
 * Predicts each sample from the last reconstructed sample alone, where ITU G.726 uses a predictor
 * of two poles and six zeros; the reconstruction and step updates are the ones DecG726 repeats.
 */
public class EncG726 {

	private static final int STEP_MIN = 16;
	private static final int STEP_MAX = 16384;

	private static int sPredicted = 0;
	private static int sStep = STEP_MIN;

	/**
	 * The arguments choose the coding; the app always asks for (0, 2), the 16 kbit/s coding this
	 * stand-in implements, so they are not read.
	 */
	public static synchronized int g726_enc_state_create(byte mode, byte rate) {
		sPredicted = 0;
		sStep = STEP_MIN;
		return 0;
	}

	public static synchronized int g726_enc_state_destroy() {
		sPredicted = 0;
		sStep = STEP_MIN;
		return 0;
	}

	/**
	 * Encodes inLen bytes of PCM from in (an odd last byte is ignored) into out; outLen[0] is the
	 * number of bytes written.
	 */
	public static synchronized int g726_encode(byte[] in, long inLen, byte[] out, long[] outLen) {
		int samples = (int) (inLen / 2);
		int outBytes = (samples + 3) / 4;
		for (int i = 0; i < outBytes; i++) {
			out[i] = 0;
		}
		for (int i = 0; i < samples; i++) {
			int sample = (short) ((in[i * 2] & 0xFF) | (in[i * 2 + 1] << 8));
			int diff = sample - sPredicted;
			int sign = diff < 0 ? 1 : 0;
			int outer = Math.abs(diff) >= sStep ? 1 : 0;
			int code = (sign << 1) | outer;
			out[i / 4] |= (byte) (code << ((i % 4) * 2));

			int delta = outer == 1 ? sStep * 3 / 2 : sStep / 2;
			sPredicted += sign == 1 ? -delta : delta;
			sPredicted = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sPredicted));
			sStep = outer == 1 ? sStep * 8 / 5 : sStep * 4 / 5;
			sStep = Math.max(STEP_MIN, Math.min(STEP_MAX, sStep));
		}
		outLen[0] = outBytes;
		return 0;
	}
}
