/*
 * Holds a device command and converts it to or from its wire form: device id, command type and
 * parameter count as three 4-byte integers, followed by one byte per parameter. The first
 * constructor fills a fixed 132-byte buffer in that order, and destPos is the write offset it
 * shares with int_To_byte. The second constructor parses the same layout from received bytes into
 * the fields.
 */
package com.lo.struct;

import com.lo.util.NetDataTypeTransform;

public class DevCmd {
	private byte[] parm = new byte[120];
	private byte[] devCmd_bytes;
	private int devID;
	private int cmdType;
	private int nparms;

	/**
	 * Next free offset in devCmd_bytes. int_To_byte and the parameter loop both advance it, so the
	 * order of the calls fixes the field order on the wire.
	 */
	private int destPos = 0;// 需要拷贝到的位置

	public DevCmd(int devID, int cmdType, int nparms, byte[] parm) {
		this.devID = devID;
		this.cmdType = cmdType;
		this.nparms = nparms;
		this.parm = parm;
		// 12 + 5*24 = 132
		devCmd_bytes = new byte[132];
		// 将 ID 转换为字符
		int_To_byte(devID);
		/** 将 type 转化为字符 **/
		int_To_byte(cmdType);
		/** 将 nparms 转换为字符 **/
		int_To_byte(nparms);
		/** 将 parm 转换为字符 **/
		for (int i = 0; i < nparms; i++) {
			// 将 parm 转换为字符
			byte[] m_byte = { parm[i] };

			System.arraycopy(m_byte, 0, devCmd_bytes, destPos,
					m_byte.length);
			destPos += m_byte.length;
		}
	}

	public DevCmd(byte[] bytes) {
		byte[] parm = new byte[bytes.length];
		byte[] m_byte = new byte[4];

		System.arraycopy(bytes, 0, m_byte, 0, m_byte.length);
		int devID = NetDataTypeTransform.bytesToInt(m_byte);
		this.devID = devID;

		System.arraycopy(bytes, 0 + m_byte.length, m_byte, 0, m_byte.length);
		int cmdType = NetDataTypeTransform.bytesToInt(m_byte);
		this.cmdType = cmdType;

		System.arraycopy(bytes, 0 + 2 * m_byte.length, m_byte, 0, m_byte.length);
		int nparms = NetDataTypeTransform.bytesToInt(m_byte);
		// The count is clamped to between 0 and min(120, bytes.length - 12). For example, a
		// claimed count of 200 with 20 bytes received keeps 8 parameters, and a negative count
		// keeps none.
		nparms = Math.max(0, Math.min(nparms, Math.min(this.parm.length, bytes.length - 3 * 4)));
		this.nparms = nparms;

		for (int i = 0; i < nparms; i++) {
			byte[] parm_byte = new byte[1];
			// Parameter i is read from offset 12 + i, just after the three header integers.
			System.arraycopy(bytes, i + (3 * 4), parm_byte, 0, parm_byte.length);
			parm[i] = parm_byte[0];
			this.parm[i] = parm[i];
		}
	}

	private void int_To_byte(int attr) {
		byte[] m_byte = NetDataTypeTransform.intToBytes(attr);
		System.arraycopy(m_byte, 0, devCmd_bytes, destPos, m_byte.length);
		destPos += m_byte.length;
	}

	public int getCmdType() {
		return cmdType;
	}

	public void setCmdType(int cmdType) {
		this.cmdType = cmdType;
	}

	public byte[] getDevCmd_bytes() {
		return devCmd_bytes;
	}

	public void setDevCmd_bytes(byte[] devCmd_bytes) {
		this.devCmd_bytes = devCmd_bytes;
	}

	public int getDevID() {
		return devID;
	}

	public void setDevID(int devID) {
		this.devID = devID;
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

}
