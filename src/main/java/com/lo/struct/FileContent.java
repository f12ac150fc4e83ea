/*
 * Parses a chunk body at construction and keeps only a copy of its data bytes.
 */
package com.lo.struct;

import com.lo.util.NetDataTypeTransform;

/**
 * One chunk of a file download (package 0x8107): file_type[4], len[4], then len bytes of the file.
 */
public class FileContent {
	private int file_type;
	private int len;
	private byte[] buffer;

	public FileContent(byte[] bytes) {
		int destPos = 0;

		file_type = NetDataTypeTransform.bytesToInt(bytes, destPos);
		destPos += 4;

		len = NetDataTypeTransform.bytesToInt(bytes, destPos);
		destPos += 4;

		// bytes must hold at least 8 + len bytes, or arraycopy throws; for example, len 100 needs
		// 108.
		buffer = new byte[len];
		System.arraycopy(bytes, destPos, buffer, 0, len);
	}

	public byte[] getBuffer() {
		return buffer;
	}

}
