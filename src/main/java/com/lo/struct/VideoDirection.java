/*
 * Encodes a direction command into a reused 12-byte buffer: command type and direction as single
 * bytes, speed as two bytes, then step and device id as four-byte ints at offsets 4 and 8.
 */
package com.lo.struct;

import com.lo.util.NetDataTypeTransform;

public class VideoDirection {

	private byte[] VideoCMD = new byte[12];
	private byte cmdType;
	private byte direct;
	private char speed;
	private int step;
	private int devId;

	private int pos = 0;

	public VideoDirection(int devId,int cmdType, int direct,int speed, int step) {
		this.cmdType = (byte) cmdType;
		this.direct = (byte) direct;
		// Narrowing casts keep only the low bits: speed 70000 becomes 4464, and cmdType or direct
		// above 255 lose their high bits.
		this.speed = (char)speed;
		this.step = step;
		this.devId = devId;
	}
	
	/**
	 * Every call returns the same array, so a later call overwrites bytes a caller still holds.
	 */
	public byte[] getVideoBytes(){
		// Each call writes the command from the start of the buffer.
		pos = 0;
		byte[] b = new byte[1];
		b[0] = cmdType;
		
		System.arraycopy(b, 0, VideoCMD, pos, 1);
		pos += 1;
		
		b[0] = direct;
		System.arraycopy(b, 0, VideoCMD, pos, 1);
		pos += 1;
		
		b = NetDataTypeTransform.charToBytes(speed);
		System.arraycopy(b, 0, VideoCMD, pos, 2);
		pos += 2;
		
		int_To_byte(step);
		int_To_byte(devId);
		
		return VideoCMD;
	}
	
	private void int_To_byte(int attr){
		byte[] b = NetDataTypeTransform.intToBytes(attr);
		System.arraycopy(b, 0, VideoCMD, pos, b.length);
		pos += b.length;
	}
}
