/*
 * Converts a login record to and from a fixed 172-byte layout. The six-argument constructor writes
 * the outgoing bytes into struct_Login_bytes, the byte-array constructor parses a received record
 * into fields, and the two-string constructor delegates to the writer with zero level, resp and
 * verify model and an empty host id. The getters read only fields the parsing constructor assigns,
 * while getStruct_Login_bytes is set only by the writer.
 */
package com.lo.struct;

import com.lo.util.Constants;
import com.lo.util.NetDataTypeTransform;

import java.io.Serializable;

public class Struct_Login implements Serializable {
	
	private static final long serialVersionUID = 621163845384562863L;
	
	private int type;
	private int level;
	private int resp;
	private byte namelen;
	private byte[] username = new byte[63];
	private byte passlen;
	private byte[] password = new byte[63];
	private byte[] hostuuid = new byte[31];
	private byte verifymodel;
	private byte[] struct_Login_bytes = null;

	/**
	 * Layout: type 0-3, level 4-7, resp 8-11, name length 12, name 13-75, password length 76,
	 * password 77-139, host id 140-170, verify model 171; unused bytes of each text slot stay
	 * zero.
	 */
	public Struct_Login(int level, int verifymodel, int resp, String username,
			String password, String hostuuid) {
		// client login command type
		int type = Constants.BinTranInfo.CLIENT_TYPE;
		int pos = 0;
		// Lengths use the platform default charset; name and password copy only their own bytes,
		// but pos always advances by the full 63-byte slot.
		namelen = (byte) username.getBytes().length;
		passlen = (byte) password.getBytes().length;
		struct_Login_bytes = new byte[172];
		byte[] b = NetDataTypeTransform.intToBytes(type);
		System.arraycopy(b, 0, struct_Login_bytes, pos, 4);
		pos += 4;
		b = NetDataTypeTransform.intToBytes(level);
		System.arraycopy(b, 0, struct_Login_bytes, pos, 4);
		pos += 4;
		b = NetDataTypeTransform.intToBytes(resp);
		System.arraycopy(b, 0, struct_Login_bytes, pos, 4);
		pos += 4;
		b = new byte[1];
		b[0] = namelen;
		System.arraycopy(b, 0, struct_Login_bytes, pos, 1);
		pos += 1;
		System.arraycopy(username.getBytes(), 0, struct_Login_bytes, pos, namelen);
		pos += 63;
		b[0] = passlen;
		System.arraycopy(b, 0, struct_Login_bytes, pos, 1);
		pos += 1;
		System.arraycopy(password.getBytes(), 0, struct_Login_bytes, pos, passlen);
		pos += 63;
		System.arraycopy(hostuuid.getBytes(), 0, struct_Login_bytes, pos, hostuuid.getBytes().length);
		pos += 31;
		b[0] = (byte) verifymodel;
		System.arraycopy(b, 0, struct_Login_bytes, pos, 1);
	}

	public Struct_Login(byte[] bytes) {
		byte[] int_bytes = new byte[4];
		byte[] b_byte = new byte[1];
		int position = 0;

		System.arraycopy(bytes, position, int_bytes, 0, int_bytes.length);
		position += int_bytes.length;
		type = NetDataTypeTransform.bytesToInt(int_bytes);

		System.arraycopy(bytes, position, int_bytes, 0, int_bytes.length);
		position += int_bytes.length;
		level = NetDataTypeTransform.bytesToInt(int_bytes);
		System.arraycopy(bytes, position, int_bytes, 0, int_bytes.length);
		position += int_bytes.length;
		resp = NetDataTypeTransform.bytesToInt(int_bytes);

		System.arraycopy(bytes, position, b_byte, 0, b_byte.length);
		position += b_byte.length;
		namelen = b_byte[0];

		System.arraycopy(bytes, position, username, 0, username.length);
		position += 63;

		System.arraycopy(bytes, position, b_byte, 0, b_byte.length);
		position += b_byte.length;
		passlen = b_byte[0];

		System.arraycopy(bytes, position, password, 0, password.length);
		position += 63;
		
		// Records of 140 bytes or fewer end after the password slot, so host id and verify model
		// keep their zero defaults.
		if(bytes.length > 140){
			System.arraycopy(bytes, position, hostuuid, 0, hostuuid.length);
			position += hostuuid.length;
			
			System.arraycopy(bytes, position, b_byte, 0, b_byte.length);
			verifymodel = b_byte[0];
			
		}

	}

	public Struct_Login(String username, String password) {
		this(0, 0, 0, username, password, "");
	}

	/**
	 * Null for objects built by the parsing constructor.
	 */
	public byte[] getStruct_Login_bytes() {
		return struct_Login_bytes;
	}
	
	public int getType() {
		return type;
	}

	public int getLevel() {
		return level;
	}

	public int getResp() {
		return resp;
	}

	public int getNamelen() {
		return namelen;
	}

	/**
	 * Decodes the whole 63-byte slot, zero padding included, through NetDataTypeTransform.
	 */
	public String getUsername() {
		return NetDataTypeTransform.bytesToString(username);
	}
	
	public int getPasslen() {
		return passlen;
	}
	
	public String getPassword() {
		return NetDataTypeTransform.bytesToString(password);
	}
	
	public String getHostUUID() {
		return NetDataTypeTransform.bytesToString(hostuuid);
	}
	
	public int getVerifyModel() {
		return verifymodel;
	}
}
