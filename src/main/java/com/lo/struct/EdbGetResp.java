/*
 * Parses a response made of a 4-byte type, a 4-byte count and up to 128 4-byte device ids stored
 * in data.
 */
package com.lo.struct;

import com.lo.util.NetDataTypeTransform;

public class EdbGetResp {
	private int type;
	private int count;// 需请求的子设备数量;
	private int[] data = new int[128];// 子设备ID;

	public EdbGetResp(byte[] bytes) {
		int pos = 0;
		byte[] b = new byte[4];
		System.arraycopy(bytes, pos, b, 0, 4);
		type = NetDataTypeTransform.bytesToInt(b);
		pos += 4;

		System.arraycopy(bytes, pos, b, 0, 4);
		count = NetDataTypeTransform.bytesToInt(b);
		pos += 4;
		// The count is capped by the 128 slots and by the whole integers left after the header.
		// For example, 30 bytes of input leave 22, so at most 5 ids are read. A negative count is
		// kept as it is, but no ids are read.
		count = Math.min(count, Math.min(data.length, (bytes.length - pos) / 4));

		if (count > 0) {
			for (int i = 0; i < count; i++) {
				System.arraycopy(bytes, pos, b, 0, 4);
				data[i] = NetDataTypeTransform.bytesToInt(b);
				pos += 4;
			}
		}
	}

	public int getType() {
		return type;
	}

	public int getCount() {
		return count;
	}

	public int[] getData() {
		return data;
	}

}
