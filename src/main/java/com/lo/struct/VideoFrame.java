/*
 * Reads a reply frame header from a packet: a two-byte header length at offset 2, a big-endian
 * data length at offset 4 and a two-byte nalHeader at offset 8.
 */
package com.lo.struct;

import com.lo.util.NetDataTypeTransform;

/**
 * 媒体流平台回复帧结构
 * 
 * */
public class VideoFrame {

	private short header; // 帧头长度

	private int dataLen; // 数据长度

	private short nalHeader; // NAL头

	public VideoFrame(byte[] packet) {
		header = (short) NetDataTypeTransform.bytesToChar(packet, 2);
		dataLen = NetDataTypeTransform.bytesToIntBigEndian(packet, 4);
		nalHeader = (short) NetDataTypeTransform.bytesToChar(packet, 8);
	}

	public short getHeader() {
		return header;
	}

	public int getLength() {
		return dataLen;
	}

	public short getNalHeader() {
		return nalHeader;
	}
}
