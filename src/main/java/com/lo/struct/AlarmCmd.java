/*
 * Decodes an alarm record from the start of a byte array: a 2-byte model value, then two 4-byte
 * integers at offsets 4 and 8, read as the alarm id and the destination id.
 */
package com.lo.struct;

import com.lo.util.NetDataTypeTransform;

public class AlarmCmd {
	int devType;
	byte[] param = new byte[3];
	int alarmModel;
	int alarmId;
	int destId;

	public AlarmCmd(byte[] bytes) {
		int pos = 0;
		byte[] b = new byte[2];
		System.arraycopy(bytes, pos, b, 0, 2);
		alarmModel = NetDataTypeTransform.bytesToChar(b);
		// The two bytes after the model value are skipped, so the alarm id starts at offset 4.
		pos += 4;
		b = new byte[4];
		System.arraycopy(bytes, pos, b, 0, 4);
		alarmId = NetDataTypeTransform.bytesToInt(b);
		pos += 4;
		System.arraycopy(bytes, pos, b, 0, 4);
		destId = NetDataTypeTransform.bytesToInt(b);
	}
	public int getAlarmModel() {
		return alarmModel;
	}
	public int getAlarmId() {
		return alarmId;
	}
	public int getDestId() {
		return destId;
	}
	
}
