/*
 * Decodes a login response. It reads five 4-byte integers from the start (type, level, response,
 * hsHcLink and lastIp) and a host serial taken from the last 8 bytes of the message. The serial
 * bytes are read from the end backwards and rendered as 16 upper-case hex digits. Any bytes
 * between offset 20 and those last 8 are not read.
 */
package com.lo.struct;

import com.lo.util.NetDataTypeTransform;

import java.io.Serializable;
import java.util.Locale;

public class LoginHCSResp implements Serializable {
	private static final long serialVersionUID = 3499579322818978147L;

	private int type;
	private int level;
	private int resp;
	private int hsHcLink;// 控制主机 发起的 与 HS 的连接 , 填写 HC 与 HS 连接的 ip 地址, 连接失败 时 填全零.
	private int lastIp;// 手机最后一次登录 HOST 的 控制主机/hs 的IP 电话时会获取这个地址，防止 HOST与手机处于 NAT之后无法 被手机访问问题。手机登录会自动刷新。
	private String UUID;// 控制主机串号，通过小端顺序填写主机串号。

	/**
	 * 请求授权登录类型
	 */
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * 用户所属的安全级别
	 */
	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	/**
	 * 授权响应
	 */
	public int getResp() {
		return resp;
	}

	public void setResp(int resp) {
		this.resp = resp;
	}

	/**
	 * 控制主机 发起的 与 HS 的连接 , 填写 HC 与 HS 连接的 ip 地址, 连接失败 时 填全零.
	 */
	public int getHsHcLink() {
		return hsHcLink;
	}

	public void setHsHcLink(int hsHcLink) {
		this.hsHcLink = hsHcLink;
	}

	/**
	 * 手机最后一次登录 HOST 的 控制主机/hs 的IP 电话时会获取这个地址， 防止 HOST与手机处于 NAT之后无法 被手机访问问题。手机登录会自动刷新。
	 */
	public int getLastIp() {
		return lastIp;
	}

	public void setLastIp(int lastIp) {
		this.lastIp = lastIp;
	}

	/**
	 * 控制主机串号，通过小端顺序填写主机串号。
	 */
	public String getUUID() {
		return UUID;
	}

	public void setUUID(String uUID) {
		UUID = uUID;
	}

	/**
	 * LoginHCSResp解析
	 */
	public LoginHCSResp(byte[] data) {
		int pos = 0;

		// Each call reads four bytes at pos, and pos then moves on by 4, so the five integers sit
		// at offsets 0, 4, 8, 12 and 16.
		type = NetDataTypeTransform.bytesToInt(data, pos);
		pos += 4;
		level = NetDataTypeTransform.bytesToInt(data, pos);
		pos += 4;
		resp = NetDataTypeTransform.bytesToInt(data, pos);
		pos += 4;
		hsHcLink = NetDataTypeTransform.bytesToInt(data, pos);
		pos += 4;
		lastIp = NetDataTypeTransform.bytesToInt(data, pos);
		pos += 4;
		

		StringBuilder b = new StringBuilder();
		// For example, if the message ends with the bytes 01 02 03 04 05 06 07 08, the loop reads
		// 08 first and the UUID becomes 0807060504030201.
		for (int i = 0; i < 8; i++) {
			// 原先是正序排列，需要转为逆序排列

			b.append(String.format("%02x", data[data.length-1-i] & 0xff));

		}
		// Locale.US makes the upper-casing of the hex letters the same under every default locale.
		setUUID(b.toString().toUpperCase(Locale.US));
	}
}
