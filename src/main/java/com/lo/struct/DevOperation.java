/*
 * Packs a device operation into a fixed 116-byte record: operation type, parent device id and
 * device id as 4-byte integers, then name, uuid, ip, port, username and password strings in slots
 * of 32, 32, 16, 8, 8 and 8 bytes. The constructor writes through int2byte and direct copies that
 * share the destPos offset, and getBytes returns the filled buffer.
 */
package com.lo.struct;

import com.lo.util.NetDataTypeTransform;

import java.io.Serializable;

public class DevOperation implements Serializable{
	private static final long serialVersionUID = 1960752525058427913L;
	public int opeType;
	/*
	 * pdevid[4]: 父设备ID; devid[4]: 设备ID
	 */
	public int pdevid;
	public int devid;
	/*
	 * name[32]: 设备或者子设备的名字(中文);
	 */
	public byte[] name;
	/*
	 * uuid[32]: 设备系列号;
	 */
	public byte[] uuid;
	/*
	 * ip[16]: 设备IP
	 */
	public byte[] ip;
	/*
	 * port[8]: 设备PORT
	 */
	public byte[] port;
	/*
	 * password[8]: 设备连接密码
	 */
	public byte[] password = new byte[8];
	/*
	 * username[8]: 设备连接用户名
	 */
	public byte[] username;

	/**
	 * A new byte array starts zero-filled, so any part of a slot not covered by its encoded string
	 * stays zero.
	 */
	private byte[] bytes = new byte[116]; // 4 * 3 + 32 + 32 + 16 + 8 * 3 = 116 
											
	private int destPos = 0;// 需要拷贝到的位置

	public DevOperation(int opeType, int pdevid, int devid,
			String name, String uuid, String ip, String port, String username,
			String password) {
		int2byte(opeType);
		int2byte(pdevid);
		int2byte(devid);
		this.name = NetDataTypeTransform.stringToBytes(name);
		// destPos advances by the slot width, not by the encoded length, so each field starts at a
		// fixed offset. Each encoded string must fit within its slot width.
		System.arraycopy(this.name, 0, bytes, destPos, this.name.length);
		destPos += 32;

		this.uuid = NetDataTypeTransform.stringToBytes(uuid);
		System.arraycopy(this.uuid, 0, bytes, destPos, this.uuid.length);
		destPos += 32;

		this.ip = NetDataTypeTransform.stringToBytes(ip);
		System.arraycopy(this.ip, 0, bytes, destPos, this.ip.length);
		destPos += 16;

		this.port = NetDataTypeTransform.stringToBytes(port);
		System.arraycopy(this.port, 0, bytes, destPos, this.port.length);
		destPos += 8;

		this.username = NetDataTypeTransform.stringToBytes(username);
		System.arraycopy(this.username, 0, bytes, destPos, this.username.length);
		destPos += 8;

		// The password slot starts at offset 108 (12 + 32 + 32 + 16 + 8 + 8) and runs to the end
		// of the buffer.
		this.password = NetDataTypeTransform.stringToBytes(password);
		System.arraycopy(this.password, 0, bytes, destPos, this.password.length);
	}

	/** 将 int 值转换为字符 **/
	private void int2byte(int attr) {
		// Appends attr as 4 bytes at destPos and advances it, so the three integer calls must come
		// first and in wire order.
		byte[] m_byte = NetDataTypeTransform.intToBytes(attr);
		System.arraycopy(m_byte, 0, bytes, destPos, m_byte.length);
		destPos += m_byte.length;
	}

	public byte[] getBytes() {
		return bytes;
	}
}
