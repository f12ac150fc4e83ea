/*
 * Pairs a package type with its payload as a plain holder. The constructor keeps the caller's byte
 * array rather than a copy, and nalHead stays 0 unless setNalHead is called.
 */
package com.lo.entity;

import java.io.Serializable;

/**
 * One message to or from the HCS: the package type of its 16-byte header and the data after it.
 * Video packets (type 0x8113) also carry the NAL header that ClientInputThread found in them.
 */
public class TranObject implements Serializable {
	private static final long serialVersionUID = 5390213712467356913L;

	private int type;
	private byte[] bytes;
	private short nalHead;

	/**
	 * Leaves type at 0 and bytes null.
	 */
	public TranObject() {
	}

	public TranObject(int type, byte[] bytes) {
		this.type = type;
		this.bytes = bytes;
	}

	public int getType() {
		return type;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public short getNalHead() {
		return nalHead;
	}

	public void setNalHead(short nalHead) {
		this.nalHead = nalHead;
	}

}
