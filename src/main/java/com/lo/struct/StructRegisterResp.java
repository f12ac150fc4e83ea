/*
 * Decodes a registration reply in its constructor and exposes the fields through getters: three
 * four-byte ints followed by two 32-byte string fields.
 */
package com.lo.struct;

import com.lo.util.NetDataTypeTransform;

public class StructRegisterResp {
	
	private int operate;
	
	private int verifyState;
	
	private int verifyCode;
	
	private String	hostUuid;
	
	private String userName;
	
	/**
	 * Layout: operate at 0, verifyState at 4, verifyCode at 8, hostUuid at 12 and userName at 44,
	 * so the input needs at least 76 bytes or arraycopy throws; the 32-byte buffer is reused for
	 * userName.
	 */
	public StructRegisterResp(byte[] bytes) {
		int pos = 0;
		
		byte[] b = new byte[4];
		
		System.arraycopy(bytes, pos, b, 0, b.length);
		operate = NetDataTypeTransform.bytesToInt(b);
		pos += b.length;
		
		System.arraycopy(bytes, pos, b, 0, b.length);
		verifyState = NetDataTypeTransform.bytesToInt(b);
		pos += b.length;
		
		System.arraycopy(bytes, pos, b, 0, b.length);
		verifyCode = NetDataTypeTransform.bytesToInt(b);
		pos += b.length;
		
		b = new byte[32];
		System.arraycopy(bytes, pos, b, 0, b.length);
		hostUuid = NetDataTypeTransform.bytesToString(b);
		pos += b.length;
		
		System.arraycopy(bytes, pos, b, 0, b.length);
		userName = NetDataTypeTransform.bytesToString(b);
		pos += b.length;
		
	}

	public int getOperate() {
		return operate;
	}
	
	public int getVerifyCode() {
		return verifyCode;
	}
	
	public int getVerifyState() {
		return verifyState;
	}
	
	public String getHostUuid() {
		return hostUuid;
	}
	
	public String getUserName() {
		return userName;
	}
	
}
