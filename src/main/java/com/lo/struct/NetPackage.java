/*
 * Holds a packet header of four 4-byte integers (header, type, reserved and data length) together
 * with a 51200-byte buffer. The four-int constructor encodes the header into the first 16 bytes of
 * that buffer for sending. The byte-array constructor copies a received packet into the buffer and
 * decodes the same four integers from its first 16 bytes. data_len counts only the bytes after
 * this 16-byte header.
 */
package com.lo.struct;

import com.lo.util.NetDataTypeTransform;

public class NetPackage {
	
	/**
	 * 50 * 1024 = 51200 bytes. A received packet longer than this makes the copy in the parsing
	 * constructor throw.
	 */
	private static final int PackageLen = 50 * 1024;// 数据包总长度
	private static final int Int_Len = 4;
	
	private int header;
	private int type;// 命令类型
	private int rev;// 保留
	private int data_len;// 数据包长度,不包括此结构头本身
	private byte[] data = new byte[PackageLen];

	public NetPackage(int header, int type, int rev, int data_len) {
		this.header = header;
		this.type = type;
		this.rev = rev;
		this.data_len = data_len;
		// Only the first 16 bytes are written here; the rest of the buffer stays zero until it is
		// filled through getData.
		int destPos = 0;// 需要拷贝到的位置
		/** 将 Header 转换为字符 **/
		byte[] header_byte = NetDataTypeTransform.intToBytes(header);
		System.arraycopy(header_byte, 0, data, destPos, header_byte.length);
		destPos += header_byte.length;

		/** 将 Type 转换为字符 **/
		byte[] type_byte = NetDataTypeTransform.intToBytes(type);
		System.arraycopy(type_byte, 0, data, destPos, type_byte.length);
		destPos += type_byte.length;

		/** 将 Rev 转换为字符 **/
		byte[] rev_byte = NetDataTypeTransform.intToBytes(rev);
		System.arraycopy(rev_byte, 0, data, destPos, rev_byte.length);
		destPos += rev_byte.length;

		/** 将 Data_len 转换为字符 **/
		byte[] data_len_byte = NetDataTypeTransform.intToBytes(data_len);
		System.arraycopy(data_len_byte, 0, data, destPos, data_len_byte.length);
	}

	public NetPackage(byte[] bytes) {
	
		// The whole packet is copied, body included, so getData holds the header and the body at
		// their original offsets.
		System.arraycopy(bytes, 0, data, 0, bytes.length);
		byte[] header_byte = new byte[Int_Len];
		System.arraycopy(bytes, 0, header_byte, 0, header_byte.length);
		int header = NetDataTypeTransform.bytesToInt(header_byte);
		this.header = header;
		byte[] type_byte = new byte[Int_Len];
		System.arraycopy(bytes, 4, type_byte, 0, type_byte.length);
		int type = NetDataTypeTransform.bytesToInt(type_byte);
		this.type = type;
		byte[] rev_byte = new byte[Int_Len];
		System.arraycopy(bytes, 4 + 4, rev_byte, 0, rev_byte.length);
		int rev = NetDataTypeTransform.bytesToInt(rev_byte);
		this.rev = rev;
		byte[] data_len_byte = new byte[Int_Len];
		// The data length is at offset 12, the last of the four header integers.
		System.arraycopy(bytes, 4 + 4 + 4, data_len_byte, 0,
				data_len_byte.length);
		int data_len = NetDataTypeTransform.bytesToInt(data_len_byte);
		this.data_len = data_len;
	}

	public int getHeader() {
		return header;
	}

	public void setHeader(int header) {
		this.header = header;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getRev() {
		return rev;
	}

	public void setRev(int rev) {
		this.rev = rev;
	}

	public int getData_len() {
		return data_len;
	}

	public void setData_len(int data_len) {
		this.data_len = data_len;
	}

	public byte[] getData() {
		return data;
	}

	/**
	 * This replaces the buffer only; the header fields decoded earlier are not refreshed from it.
	 */
	public void setData(byte[] data) {
		this.data = data;
	}

}
