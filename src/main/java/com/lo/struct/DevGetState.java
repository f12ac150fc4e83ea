/*
 * Builds or parses a device-state query: device id, device type and parameter count as three
 * 4-byte integers, then one byte per parameter. The first constructor writes into a 524-byte
 * buffer through int_To_byte, which shares the destPos write offset. The second constructor reads
 * the same layout and takes the last parameter byte as the device state.
 */
package com.lo.struct;

import com.lo.util.NetDataTypeTransform;

public class DevGetState {
	private byte[] parm = new byte[512];
	/**
	 * 512 parameter bytes plus the 12-byte header of three integers.
	 */
	private byte[] devGetState_bytes = new byte[512 + 12];

	private int destPos = 0;// 需要拷贝到的位置

	private int devID;
	private int devType;
	private int nparms;

	private int devState;

	public DevGetState(int devID, int dev_type, int nparms, byte[] parm) {
		this.devID = devID;
		this.devType = dev_type;
		this.nparms = nparms;
		this.parm = parm;
		/** 将 DevID 转换为字符 **/
		int_To_byte(devID);
		/** 将 Type 转化为字符 **/
		int_To_byte(dev_type);
		/** 将 nparms 转换为字符 **/
		int_To_byte(nparms);
		/** 将 parm 转换为字符 **/
		for (int i = 0; i < nparms; i++) {
			// 将 parm 转换为字符
			byte[] m_byte = { parm[i] };

			System.arraycopy(m_byte, 0, devGetState_bytes, destPos,
					m_byte.length);
			destPos += m_byte.length;
		}
	}

	public DevGetState(byte[] bytes) {
		int pos = 0;
		byte[] parm = new byte[bytes.length];
		byte[] m_byte = new byte[4];

		System.arraycopy(bytes, pos, m_byte, 0, m_byte.length);
		devID = NetDataTypeTransform.bytesToInt(m_byte);
		pos+=m_byte.length;

		System.arraycopy(bytes, pos, m_byte, 0, m_byte.length);
		devType = NetDataTypeTransform.bytesToInt(m_byte);
		pos+=m_byte.length;

		System.arraycopy(bytes, pos, m_byte, 0, m_byte.length);
		nparms = NetDataTypeTransform.bytesToInt(m_byte);
		pos+=m_byte.length;
		// The count is clamped to the 512-byte parameter capacity and to the bytes left after the
		// 12-byte header. An input with no parameter bytes yields 0, because the difference goes
		// negative and Math.max lifts it back to 0.
		nparms = Math.max(0, Math.min(nparms, Math.min(this.parm.length, bytes.length - pos)));

		// For example, with 3 parameters the state comes from the byte at offset 14, the last of
		// them; with none it is 0. The byte is sign-extended, so 0xFF becomes -1.
		for (int i = 0; i < nparms; i++) {
			byte[] parm_byte = new byte[1];
			System.arraycopy(bytes, pos+i, parm_byte, 0,
					parm_byte.length);
			parm[i] = parm_byte[0];
			this.parm[i] = parm[i];
		}
		// 最后一个参数即设备状态
		devState = nparms > 0 ? this.parm[nparms-1] : 0;
	}

	/** 将 int 值转换为字符 **/
	private void int_To_byte(int attr) {
		// Appends the 4 bytes of attr at destPos and moves destPos past them, so the calls must
		// follow the wire order.
		byte[] m_byte = NetDataTypeTransform.intToBytes(attr);
		System.arraycopy(m_byte, 0, devGetState_bytes, destPos, m_byte.length);
		destPos += m_byte.length;
	}

	public byte[] getDevGetState_bytes() {
		return devGetState_bytes;
	}

	public void setDevGetState_bytes(byte[] devCmd_bytes) {
		this.devGetState_bytes = devCmd_bytes;
	}

	public int getDevID() {
		return devID;
	}

	public void setDevID(int devID) {
		this.devID = devID;
	}

	public int getDevType() {
		return devType;
	}
	
	public int getNparms() {
		return nparms;
	}

	public void setNparms(int nparms) {
		this.nparms = nparms;
	}

	public byte[] getParm() {
		return parm;
	}

	public void setParm(byte[] parm) {
		this.parm = parm;
	}

	public int getDevState() {
		return devState;
	}

}
