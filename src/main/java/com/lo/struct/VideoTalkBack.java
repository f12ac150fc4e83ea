/*
 * Builds talk-back command packets for a device: a 48-byte record of command type, command value,
 * two zero reserved bytes, the device id as a four-byte int and 40 bytes of talk data.
 */
package com.lo.struct;

import com.lo.util.NetDataTypeTransform;

import java.io.Serializable;

public class VideoTalkBack implements Serializable{
	private static final long serialVersionUID = 1L;

	public static final byte IPCAM_INIT_TALK_ACTION = 0x5;

	public static final byte IPCAM_START_TALK_ACTION = 0x6;

	public static final byte IPCAM_STOP_TALK_ACTION = 0x6;

	public static final byte IPCAM_TALK_DATA = 0x7;

	public static final byte IPCAM_START_TALK_VAL = 0x01;

	public static final byte IPCAM_STOP_TALK_VAL = 0x0;

	private byte[] cmdType = new byte[1]; // 命令类型

	private byte[] cmdVal = new byte[1]; // 命令参数值

	private short rev; // 保留字
	
	private int devId;

	private byte[] talkData = new byte[40]; // 对讲数据部分

	/**
	 * Copies exactly 40 bytes, so non-null talkData must hold at least 40 or arraycopy throws;
	 * extra bytes are dropped and null leaves zeros. cmdVal stays 0 here.
	 */
	public VideoTalkBack(byte cmdType, int devId, byte[] talkData) {
		this.cmdType[0] = cmdType;
		this.devId = devId;
		if (talkData != null)
			System.arraycopy(talkData, 0, this.talkData, 0, this.talkData.length);
	}

	public VideoTalkBack(byte cmdType, byte cmdVal,int devId, byte[] talkData) {
		this(cmdType,devId, talkData);
		this.cmdVal[0] = cmdVal;
	}
	
	public byte[] getBytes(){
		int pos = 0;
		byte[] bytes = new byte[talkData.length + 8];
		
		System.arraycopy(cmdType, 0, bytes, pos, 1);
		pos += 1;
		
		System.arraycopy(cmdVal, 0, bytes, pos, 1);
		// Skips offsets 2 and 3, which stay zero.
		pos = pos + 1 + 2;
		
		byte[] b = NetDataTypeTransform.intToBytes(devId);
		System.arraycopy(b, 0, bytes, pos, 4);
		pos += 4;
		
		System.arraycopy(talkData, 0, bytes, pos, talkData.length);
		
		return bytes;
	}
	
}
