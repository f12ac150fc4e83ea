/*
 * Strips a fixed 16-byte header from a received packet and keeps only the bytes that follow it as
 * the payload.
 */
package com.lo.struct;

public class AVPack {
	private RTPHeader header;
	private int RTPHeader_byte = 16;
	private byte[] data = null;

	public AVPack(byte[] avpack) {
		// Input shorter than 16 bytes gives a negative array size here, and that throws.
		data = new byte[avpack.length - RTPHeader_byte];
		System.arraycopy(avpack, RTPHeader_byte, data, 0, data.length);
	}

	public byte[] getData() {
		return data;
	}

	public RTPHeader getHeader() {
		return header;
	}

}
