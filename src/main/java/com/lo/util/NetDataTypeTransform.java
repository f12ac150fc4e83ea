/*
 * Converts numbers and text to and from the byte layouts of the protocol and reads raw chunks from
 * a socket stream. Writers and readers are pure static functions over arrays, except
 * inputStreamToByte, which blocks on the stream. Multi-byte readers take a start offset and read a
 * fixed width from it, so several fields can be pulled from one received buffer.
 */
package com.lo.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Conversions between Java values and the bytes of the HCS protocol.
 * <p>
 * Byte order: the HCS structs are little-endian, so every int, short, char and long writer
 * (intToBytes, shortToBytes, charToBytes, longToBytes) and the int and short readers
 * (bytesToInt, bytesToShort, bytesToUShort, bytesTo32BitLong) put the lowest byte first:
 * intToBytes(0x01020304) gives 04 03 02 01. bytesToIntBigEndian and bytesToChar read the fields of the
 * camera's RTP-style stream frames, which are big-endian (network order): the bytes 80 60 read as
 * 0x8060. Strings are UTF-8.
 */
public class NetDataTypeTransform {

	/**
	 * The readers append each read to a fixed buffer (20 KB in ClientInputThread) and drop the
	 * buffer when a read does not fit, so reads are kept small.
	 */
	private static final int READ_BUFFER_SIZE = 1024;

	/**
	 * Shifting and casting keeps the low 8 bits of each step: 300 (0x12C) gives 2C 01 00 00, and
	 * -1 gives FF FF FF FF.
	 */
	public static byte[] intToBytes(int value) {
		byte[] b = new byte[4];
		for (int i = 0; i < 4; i++) {
			b[i] = (byte) (value >> (8 * i));
		}
		return b;
	}

	public static int bytesToInt(byte[] b) {
		return bytesToInt(b, 0);
	}

	/**
	 * Reads b[pos] to b[pos + 3]; the array must hold them, or an ArrayIndexOutOfBoundsException
	 * is thrown. Masking each byte with 0xFF stops sign extension: 00 00 00 80 gives
	 * Integer.MIN_VALUE, not a value smeared with ones.
	 */
	public static int bytesToInt(byte[] b, int pos) {
		return (b[pos] & 0xFF) | ((b[pos + 1] & 0xFF) << 8)
				| ((b[pos + 2] & 0xFF) << 16) | ((b[pos + 3] & 0xFF) << 24);
	}

	/**
	 * Big-endian int, as in the stream frame header.
	 */
	public static int bytesToIntBigEndian(byte[] b, int pos) {
		// The first byte is the highest here: 00 00 01 2C gives 300.
		return ((b[pos] & 0xFF) << 24) | ((b[pos + 1] & 0xFF) << 16)
				| ((b[pos + 2] & 0xFF) << 8) | (b[pos + 3] & 0xFF);
	}

	public static byte[] shortToBytes(short value) {
		// (short) -2 gives FE FF.
		return new byte[] { (byte) value, (byte) (value >> 8) };
	}

	public static short bytesToShort(byte[] b, int pos) {
		// The cast back to short restores the sign: FE FF gives -2.
		return (short) ((b[pos] & 0xFF) | ((b[pos + 1] & 0xFF) << 8));
	}

	/**
	 * Unsigned 16 bits, 0..65535.
	 */
	public static int bytesToUShort(byte[] b, int pos) {
		// Without the cast the same bytes FE FF give 65534.
		return (b[pos] & 0xFF) | ((b[pos + 1] & 0xFF) << 8);
	}

	public static byte[] charToBytes(char value) {
		return new byte[] { (byte) value, (byte) (value >> 8) };
	}

	/**
	 * Big-endian, from the first two bytes.
	 */
	public static char bytesToChar(byte[] b) {
		return bytesToChar(b, 0);
	}

	/**
	 * Big-endian, as in the stream frame header: 80 60 gives 0x8060.
	 */
	public static char bytesToChar(byte[] b, int pos) {
		return (char) (((b[pos] & 0xFF) << 8) | (b[pos + 1] & 0xFF));
	}

	/**
	 * All 8 bytes, lowest first; a 32-bit field takes bytes 0..3.
	 */
	public static byte[] longToBytes(long value) {
		byte[] b = new byte[8];
		for (int i = 0; i < 8; i++) {
			// The same loop as intToBytes over eight bytes: 1L gives 01 followed by seven zeros.
			b[i] = (byte) (value >> (8 * i));
		}
		return b;
	}

	/**
	 * Unsigned 32 bits, 0..4294967295.
	 */
	public static long bytesTo32BitLong(byte[] b, int pos) {
		// The mask drops the int's sign: FF FF FF FF reads as -1 through bytesToInt and 4294967295
		// here.
		return bytesToInt(b, pos) & 0xFFFFFFFFL;
	}

	/**
	 * UTF-8 bytes without a terminating zero; null gives an empty array.
	 */
	public static byte[] stringToBytes(String s) {
		if (s == null) {
			return new byte[0];
		}
		// Unlike bytesToString, no zero is added, so a fixed-size field must be padded by the
		// caller.
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * UTF-8 text up to the first zero byte, or the whole array when it has none.
	 */
	public static String bytesToString(byte[] b) {
		int len = 0;
		// Fixed-size text fields are zero-padded: {0x41, 0x42, 0, 0} gives "AB", and a leading
		// zero gives "".
		while (len < b.length && b[len] != 0) {
			len++;
		}
		return new String(b, 0, len, StandardCharsets.UTF_8);
	}

	/**
	 * Blocks until the stream gives data and returns what that one read gave.
	 *
	 * @throws IOException at the end of the stream, or when the read fails
	 */
	public static byte[] inputStreamToByte(InputStream in) throws IOException {
		byte[] buffer = new byte[READ_BUFFER_SIZE];
		// With a non-empty buffer, read blocks until at least one byte arrives, so len is 1..1024
		// or -1.
		int len = in.read(buffer);
		if (len < 0) {
			throw new IOException("end of stream");
		}
		// Trims to the bytes actually read, e.g. 37 bytes read give a 37-byte array.
		return Arrays.copyOf(buffer, len);
	}

}
