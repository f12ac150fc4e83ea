/*
 * Encodes a direction command as four consecutive four-byte ints, device id, direction, speed and
 * step, at offsets 0, 4, 8 and 12 of a reused 16-byte buffer.
 */
package com.lo.struct;

import com.lo.util.NetDataTypeTransform;

public class VideoDirectionOld {

	private byte[] VideoCMD = new byte[16];
	private int devId;
	private int direct;
	private int speed;
	private int step;
	
	private int pos = 0;

	public VideoDirectionOld(int devId,int direct,int speed,int step) {
		this.devId = devId;
		this.direct = direct;
		this.speed = speed;
		this.step = step;

	}
	
	public byte[] getVideoBytes(){
		// Each call writes the command from the start of the buffer.
		pos = 0;
		int_To_byte(devId);
		int_To_byte(direct);
		int_To_byte(speed);
		int_To_byte(step);
		
		return VideoCMD;
	}
	
	/**
	 * Appends at the shared pos cursor and advances it, so the call order fixes the field order.
	 */
	private void int_To_byte(int attr){
		byte[] m_byte = NetDataTypeTransform.intToBytes(attr);
		System.arraycopy(m_byte, 0, VideoCMD, pos, m_byte.length);
		pos += m_byte.length;
	}
}
