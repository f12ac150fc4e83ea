/*
 * Builds an 8-byte video or camera request in one of two layouts. The two-argument form writes a
 * 4-byte command and then a 4-byte device id. The four-argument form writes a 1-byte command type,
 * a 1-byte command value and the bytes of a 16-bit stream value, then the device id after them.
 */
package com.lo.struct;

import com.lo.util.NetDataTypeTransform;

public class GetVideo {
	public static final int IPCAM_CMD_VAL_CLOSE = 0;
	public static final int IPCAM_CMD_VAL_OPEN = 1;

	public static final int IPCAM_STREAM_VAL_MAX = 2; //截取的流是 最大分辨率 (高清)
	public static final int IPCAM_STREAM_VAL_MIN = 3; //截取的流是 最小分辨率 (平清)

	public static final int IPCAM_VIDEO_ACTION = 1; //摄像头视频动作命令;
	public static final int IPCAM_PTZ_ACTION = 2;   //摄像头动作命令;
	public static final int IPCAM_PRESET_ACTION = 3; //摄像头预设动作命令;
	public static final int IPCAM_SETMDATTR_ACTION = 4; //移动侦测与位置信息
	
	private byte[] bytes = new byte[8];
	private byte cmdType;
	private byte cmdVal;
	private char streamVal;
	private int devId;

	public GetVideo(int cmd, int devId) {
		byte[] b = NetDataTypeTransform.intToBytes(cmd);
		System.arraycopy(b, 0, bytes, 0, b.length);
		b = NetDataTypeTransform.intToBytes(devId);
		System.arraycopy(b, 0, bytes, 4, b.length);
	}

	public GetVideo(int cmdType, int cmdVal, int streamVal, int devId) {
		// Each argument is narrowed by a cast: cmdType and cmdVal keep their low 8 bits and
		// streamVal its low 16 bits.
		this.cmdType = (byte) cmdType;
		this.cmdVal = (byte) cmdVal;
		this.streamVal = (char) streamVal;
		this.devId = devId;
		int pos = 0;
		byte[] b = { this.cmdType };
		System.arraycopy(b, 0, bytes, pos, 1);
		pos += 1;
		b[0] = this.cmdVal;
		System.arraycopy(b, 0, bytes, pos, 1);
		pos += 1;
		b = NetDataTypeTransform.charToBytes(this.streamVal);
		System.arraycopy(b, 0, bytes, pos, b.length);
		// The offset of the id is recomputed as the stream value's byte length plus the two
		// leading single bytes, rather than by advancing pos.
		pos = b.length + 2;
		b = NetDataTypeTransform.intToBytes(this.devId);
		System.arraycopy(b, 0, bytes, pos, b.length);
	}

	public byte[] getVideoBytes() {
		return bytes;
	}
}
