/*
 * Builds the 12-byte request for host messages. The layout is a 2-byte message kind (normally one
 * of the HOST_MSG_TYPE values), a 2-byte reserved field, then 4-byte start and end dates.
 */
package com.lo.messages;

import com.lo.util.NetDataTypeTransform;

public class MsgRequestData {
	public final static char HOST_MSG_TYPE_ALL = 0x8603;
	public final static char HOST_MSG_TYPE_ALARM = 0x8601;
	public final static char HOST_MSG_TYPE_SYSTEM = 0x8602;
	
	private char msgVal;
	/**
	 * Never assigned, so it keeps the char default of zero and is sent as two zero bytes.
	 */
	private char rev;
	private long startDate;
	private long endDate;
	
	public MsgRequestData(char msg_val, long start_date, long end_date) {
		msgVal = msg_val;
		startDate = start_date;
		endDate = end_date;
	}
	
	public byte[] getByte() {
		int pos = 0;
		byte data[] = new byte[12];
		byte b[];
		b = NetDataTypeTransform.charToBytes(msgVal);
		System.arraycopy(b, 0, data, pos, 2);
		pos += 2;
		System.arraycopy(NetDataTypeTransform.charToBytes(rev), 0, data, pos, 2);
		pos += 2;
		// Only the first four bytes of the converted long are copied, so the date must fit in that
		// part of the conversion.
		System.arraycopy(NetDataTypeTransform.longToBytes(startDate), 0, data, pos, 4);
		pos += 4;
		System.arraycopy(NetDataTypeTransform.longToBytes(endDate), 0, data, pos, 4);
		
		return data;
	}
	
	public char getMsg_val() {
		return msgVal;
	}
	
	public void setMsg_val(char msg_val) {
		msgVal = msg_val;
	}

	public long getStart_date() {
		return startDate;
	}


	public void setStart_date(long start_date) {
		startDate = start_date;
	}


	public long getEnd_date() {
		return endDate;
	}


	public void setEnd_date(long end_date) {
		endDate = end_date;
	}
	
}
