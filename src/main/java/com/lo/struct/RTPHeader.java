/*
 * Field holder for an RTP audio/video frame header; nothing here encodes or decodes it.
 */
package com.lo.struct;

/**
 * RTP音视频传输帧头
 * 
 * */
class RTPHeader {

	int start; // 帧头开始标志

	char revl; // 保留字段

	char data_len; // RTP Data段数据长度

	int type; // Data类型 录像帧时长，音频，视频帧

	int time_stamp; // RTP Data段音视频时间戳
}
