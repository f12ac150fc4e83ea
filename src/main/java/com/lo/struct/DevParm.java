/*
 * Packs a command type, a command value and a channel into three bytes, in that order; each is
 * narrowed from int with a cast.
 */
package com.lo.struct;

public class DevParm{
	private byte[] devParmBytes = new byte[3]; // 1 + 1 + 1 = 3

	public DevParm(int cmdtype,int cmdval,int cmdch) {
		// The casts keep only the low 8 bits, so a value of 300 is stored as 44.
		this.cmdtype = (byte) cmdtype;
		this.cmdval = (byte) cmdval;
		this.cmdch = (byte) cmdch;
		byte[] b = { this.cmdtype };
		System.arraycopy(b, 0, devParmBytes, 0, 1);
		b[0] = this.cmdval;
		System.arraycopy(b, 0, devParmBytes, 1, 1);
		b[0] = this.cmdch;
		System.arraycopy(b, 0, devParmBytes, 2, 1);
	}

	private byte cmdtype;
	private byte cmdval;
	private byte cmdch;

	public byte[] getDevParmBytes() {
		return devParmBytes;
	}

	public void setDevParmBytes(byte[] devParmBytes) {
		this.devParmBytes = devParmBytes;
	}
}
