/*
 * Parses a file response: file type, file length and response code as 4-byte integers, a 16-byte
 * md5 field, a 4-byte name length, then the name bytes. The fields are read in sequence with
 * destPos as the running offset, and the accessors only expose the decoded values.
 */
package com.lo.struct;

import com.lo.util.NetDataTypeTransform;

public class FileResp {
	/**
	 * 16 is the byte length of a binary MD5 digest.
	 */
	private static final int MD5_CHAR_LEN = 16;

	private int file_type;
	private int file_len;
	private int resp;
	private byte[] md5 = new byte[MD5_CHAR_LEN];
	private int file_name_len;
	private String file_name;

	public FileResp(byte[] bytes) {
		byte[] m_byte = new byte[4];
		int destPos = 0;

		System.arraycopy(bytes, destPos, m_byte, 0, m_byte.length);
		file_type = NetDataTypeTransform.bytesToInt(m_byte);
		destPos += m_byte.length;

		System.arraycopy(bytes, destPos, m_byte, 0, m_byte.length);
		file_len = NetDataTypeTransform.bytesToInt(m_byte);
		destPos += m_byte.length;

		System.arraycopy(bytes, destPos, m_byte, 0, m_byte.length);
		resp = NetDataTypeTransform.bytesToInt(m_byte);
		destPos += m_byte.length;
		
		// The md5 field is kept as raw bytes and is not converted to text.
		System.arraycopy(bytes, destPos, md5, 0, MD5_CHAR_LEN);
		destPos += MD5_CHAR_LEN;
		
		System.arraycopy(bytes, destPos, m_byte, 0, m_byte.length);
		file_name_len = NetDataTypeTransform.bytesToInt(m_byte);
		destPos += m_byte.length;
		
		// The name starts at offset 32, and its length is clamped to the bytes actually present.
		// For example, a claimed length of 100 in a 40-byte message gives an 8-byte name, and a
		// negative length gives an empty name.
		int name_len = Math.max(0, Math.min(file_name_len, bytes.length - destPos));
		byte[] name_byte = new byte[name_len];
		System.arraycopy(bytes, destPos, name_byte, 0, name_byte.length);
		// file_name_len keeps the unclamped value from the wire, so it can differ from the length
		// of the decoded name.
		file_name = NetDataTypeTransform.bytesToString(name_byte);
	}
	
	public int getFile_type() {
		return file_type;
	}

	public void setFile_type(int file_type) {
		this.file_type = file_type;
	}

	public int getFile_len() {
		return file_len;
	}

	public void setFile_len(int file_len) {
		this.file_len = file_len;
	}

	public int getResp() {
		return resp;
	}

	public void setResp(int resp) {
		this.resp = resp;
	}

	public byte[] getMd5() {
		return md5;
	}

	public void setMd5(byte[] md5) {
		this.md5 = md5;
	}

	public int getFile_name_len() {
		return file_name_len;
	}

	public void setFile_name_len(int file_name_len) {
		this.file_name_len = file_name_len;
	}

	public String getFile_name() {
		return file_name;
	}

	public void setFile_name(String file_name) {
		this.file_name = file_name;
	}

}
