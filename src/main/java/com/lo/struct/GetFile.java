/*
 * Builds a 264-byte file request: a 4-byte file type, a 4-byte name length and a 256-byte name
 * field padded with zeros.
 */
package com.lo.struct;

import com.lo.util.NetDataTypeTransform;

public class GetFile {
	private int file_type;
	private int file_name_len; // 文件名字长度
	private byte[] file_name = new byte[256]; // 保存文件名;
	private byte[] file_bytes = null;// 4 + 4 + 256 = 264 保存所需素材文件的名字

	/**
	 * @param file_name
	 *            文件名字
	 */
	public GetFile(int file_type, String file_name) {
		this.file_type = file_type;
		// The length uses the platform default charset, the same encoding copied below. A name
		// longer than 256 encoded bytes makes that copy throw.
		this.file_name_len = file_name.getBytes().length;
		file_bytes = new byte[264];
		byte[] file_type_byte, file_len_byte;
		int destPos = 0;

		file_type_byte = NetDataTypeTransform.intToBytes(this.file_type);
		System.arraycopy(file_type_byte, 0, file_bytes, destPos, 4);
		destPos += 4;
		
		file_len_byte = NetDataTypeTransform.intToBytes(this.file_name_len);
		System.arraycopy(file_len_byte, 0, file_bytes, destPos, 4);
		destPos += 4;

		System.arraycopy(file_name.getBytes(), 0, this.file_name, 0,
				this.file_name_len);
		// The whole 256-byte field is copied, so trailing zeros pad the name to its fixed width.
		System.arraycopy(this.file_name, 0, file_bytes, destPos,
				this.file_name.length);
	}
	
	public byte[] getFile_bytes() {
		return file_bytes;
	}

	public int getFile_len() {
		return file_name_len;
	}

	public void setFile_len(int file_len) {
		this.file_name_len = file_len;
	}

	public byte[] getFile_name() {
		return file_name;
	}

	public void setFile_name(byte[] file_name) {
		this.file_name = file_name;
	}

}
