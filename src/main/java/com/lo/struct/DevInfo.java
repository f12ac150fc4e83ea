/*
 * Parses one device record: device id, room id and type as 4-byte integers, a 32-byte name, a
 * 4-byte state and a 1-byte flag, 49 bytes in all.
 */
package com.lo.struct;

import com.lo.util.NetDataTypeTransform;

public class DevInfo {
	public int roomid;
	public int devid;
	public int type;
	public int state;
	public byte[] name = new byte[32];
	public byte[] flag = new byte[1];

	public DevInfo(byte[] infos) {
		int pos = 0;
		byte[] b = new byte[4];
		
		System.arraycopy(infos, pos, b, 0, 4);
		// The device id comes first on the wire and the room id second, which is the reverse of
		// the field declarations.
		devid = NetDataTypeTransform.bytesToInt(b);
		pos += 4;
		System.arraycopy(infos, pos, b, 0, 4);
		roomid = NetDataTypeTransform.bytesToInt(b);
		pos += 4;
		System.arraycopy(infos, pos, b, 0, 4);
		type = NetDataTypeTransform.bytesToInt(b);
		pos += 4;
		System.arraycopy(infos, pos, name, 0, 32);
		pos += 32;
		System.arraycopy(infos, pos, b, 0, 4);
		state = NetDataTypeTransform.bytesToInt(b);
		pos += 4;
		System.arraycopy(infos, pos, flag, 0, 1);
	}

	public String getDevName() {
		// Converts the raw 32-byte name through NetDataTypeTransform.bytesToString each time it is
		// called.
		return NetDataTypeTransform.bytesToString(name);
	}
}
