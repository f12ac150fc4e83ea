/*
 * Packs a camera preset command into 12 bytes, filled once in the constructor: a fixed type byte,
 * the action byte, a two-byte field, then the preset number and device id as four-byte ints.
 */
package com.lo.struct;

import com.lo.util.NetDataTypeTransform;

public class PresetAction {

	public static byte PRESET_SET_POINT = 0x5;

	public static byte PRESET_GO_POINT = 0x6;

	private byte IPCAM_PRESET_ACTION = 0x3;

	private byte[] bytes = new byte[12];

	public PresetAction(byte action,int number,int devid) {
		int pos = 0;
		byte[] b = new byte[1];
		b[0] = IPCAM_PRESET_ACTION;
		System.arraycopy(b, 0, bytes, pos, 1);
		pos += 1;
		b[0] = action;
		System.arraycopy(b, 0, bytes, pos, 1);
		pos += 1;
		// The two-byte field at offset 2 always holds 1; number then goes to offset 4 and devid to
		// offset 8.
		b = NetDataTypeTransform.charToBytes((char) 1);
		System.arraycopy(b, 0, bytes, pos, 2);
		pos += 2;
		b = NetDataTypeTransform.intToBytes(number);
		System.arraycopy(b, 0, bytes, pos, 4);
		pos += 4;
		b = NetDataTypeTransform.intToBytes(devid);
		System.arraycopy(b, 0, bytes, pos, 4);
	}

	public byte[] getBytes() {
		return bytes;
	}

}
