/*
 * Builds a request for records of one date in a 268-byte buffer: type, year, month and day as
 * 2-byte values, then a 4-byte device count and one 4-byte id per device.
 */
package com.lo.struct;

import com.lo.util.NetDataTypeTransform;

public class EdbGet {
	private byte[] edbBytes = new byte[268];
	private int pos = 0;

	/**
	 * @param devcnt
	 *            请求获取 的 设备数量
	 * @param devids
	 *            请求获取 的 设备ID
	 */
	public EdbGet(int type, int year, int month, int day, int devcnt, int[] devids) {
		char2byte((char) type);
		char2byte((char) year);
		char2byte((char) month);
		char2byte((char) day);

		byte[] b = NetDataTypeTransform.intToBytes(devcnt);
		System.arraycopy(b, 0, edbBytes, pos, 4);
		pos += 4;

		// devids must hold at least devcnt entries. After the 12 header bytes, the buffer has room
		// for 64 ids.
		for (int i = 0; i < devcnt; i++) {
			b = NetDataTypeTransform.intToBytes(devids[i]);
			System.arraycopy(b, 0, edbBytes, pos, 4);
			pos += 4;
		}
	}

	/**
	 * char型数据转字节数组
	 */
	private void char2byte(char c) {
		// Writes 2 bytes at pos and advances pos by 2.
		byte[] b = NetDataTypeTransform.charToBytes(c);
		System.arraycopy(b, 0, edbBytes, pos, 2);
		pos += 2;
	}

	public byte[] getEdbBytes() {
		return edbBytes;
	}

}
