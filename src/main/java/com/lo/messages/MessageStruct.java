/*
 * A message record that is built in one of three ways: parsed from a network payload with a
 * 12-byte header, built directly from its values, or filled by setters when MessageManager reads a
 * database row. Send time is kept in milliseconds. Network times arrive in seconds and are scaled
 * up, and a zero time is replaced by the current time. The type constants tell split lines apart
 * from text, and only text messages give a content string.
 */
package com.lo.messages;

import com.lo.entity.TranObject;
import com.lo.util.LOlogger;
import com.lo.util.NetDataTypeTransform;

public class MessageStruct extends TranObject {
	private static final long serialVersionUID = -4917153722007085225L;

	private static LOlogger mLogger = new LOlogger(MessageStruct.class);

    /*
        net data layout:
		priority[2], deviceID[2] respCode[4], date[4], data[x]
    */

    private long mSendTimeStamp;	//received in seconds, stored in milliseconds

    /**
     * Receive time in milliseconds, set to the current time by both value constructors.
     */
    private long mReTimeStamp;
    private int mDeviceId;
	private short  mPriority;
    private short  mMsgType;
	private byte[] mContent;
    private int mRespCode;

    public static final short MSG_TYPE_SPLITLINE=0;
    public static final short MSG_TYPE_STRING=1;

    public static final short MSG_PRIORITY_WARNING=1;
    public static final short MSG_PRIORITY_NOTIFY=2;
    public static final short MSG_PRIORITY_SYS_MSG=3;
    public static final short MSG_PRIORITY_SYS_SERVICE=4;

    public static final int MSG_CODE_OK = 1;
    public static final int MSG_CODE_ERR_TYPE = 2;
    public static final int MSG_CODE_ERR_NOMSG = 3;


    /**
     * The message type comes from the caller, not from the bytes. An array shorter than 12 bytes
     * makes the parse fail, at the latest when the content length turns negative.
     */
    public MessageStruct(byte[] objBytes, short type){
        int pos = 0;
        mPriority = NetDataTypeTransform.bytesToShort(objBytes, pos);
        pos += 2;
        // Read as unsigned, so device IDs above 32767 stay positive in the int.
        mDeviceId = NetDataTypeTransform.bytesToUShort(objBytes,pos);
        pos += 2;
        mRespCode = NetDataTypeTransform.bytesToInt(objBytes, pos);
        pos += 4;
        long sendTimeStamp = NetDataTypeTransform.bytesTo32BitLong(objBytes,pos);
        pos += 4;
        mMsgType = type;
        // 12 is the header length: 2 + 2 + 4 + 4 bytes. Everything after the header is content.
        mContent = new byte[objBytes.length - 12];
        System.arraycopy(objBytes, pos, mContent, 0, mContent.length);
        if(sendTimeStamp == 0){
            mSendTimeStamp = System.currentTimeMillis();
        }else{
            // Example: a value of 1,000 seconds becomes 1,000,000 ms. The multiplication is done
            // in long, so it cannot overflow.
            mSendTimeStamp = sendTimeStamp * 1000;
        }
        mReTimeStamp = System.currentTimeMillis();
        mLogger.debug("sendTimeStamp is {}",mSendTimeStamp);
        mLogger.debug("mDeviceId is {}",mDeviceId);
        mLogger.debug("mPriority is {}", mPriority);
        mLogger.debug("mRespCode is {}",mRespCode);
        mLogger.debug("mReTimeStamp is {}",mReTimeStamp);
    }

    /**
     * timeStamp is already in milliseconds here, unlike in the byte constructor; 0 still means
     * now.
     */
    public MessageStruct(long timeStamp, int deviceId, short priority, short msgType, byte[] content){
        if(timeStamp == 0){
            mSendTimeStamp = System.currentTimeMillis();
        }else{
            mSendTimeStamp = timeStamp;
        }
        mReTimeStamp = System.currentTimeMillis();
        mDeviceId = deviceId;
        mPriority = priority;
        mMsgType = msgType;
        mContent = content;
    }

    /**
     * Every field stays zero or null until it is set. Because MSG_TYPE_SPLITLINE is 0, a new
     * instance counts as a split line by default.
     */
    public MessageStruct(){
    }

    /**
     * Returns null for every type but text, including split lines.
     */
    public String getMsgContentString(){
        if(mMsgType != MSG_TYPE_STRING){
            return null;
        }else{
            return NetDataTypeTransform.bytesToString(mContent);
        }
    }

    public long getReTimeStamp() {
        return mReTimeStamp;
    }

    public void setReTimeStamp(long mReTimeStamp) {
        this.mReTimeStamp = mReTimeStamp;
    }

    public long getSendTimeStamp() {
        return mSendTimeStamp;
    }

    public void setSendTimeStamp(long mSendTimeStamp) {
        this.mSendTimeStamp = mSendTimeStamp;
    }

    public int getDeviceId() {
        return mDeviceId;
    }

    public void setDeviceId(int mDeviceId) {
        this.mDeviceId = mDeviceId;
    }

    public int getPriority() {
        return mPriority;
    }

    public void setPriority(short mPriority) {
        this.mPriority = mPriority;
    }

    public int getMsgType() {
        return mMsgType;
    }

    public void setMsgType(short mMsgType) {
        this.mMsgType = mMsgType;
    }

    public byte[] getContent() {
        return mContent;
    }

    public void setContent(byte[] mContent) {
        // A null value is replaced by fixed placeholder text, encoded with the platform default
        // charset.
        if(mContent == null){
            this.mContent = "消息为空".getBytes();
        }else {
            this.mContent = mContent;
        }
    }

    public int getRespCode() {
        return mRespCode;
    }

    public void setRespCode(int respCode) {
        mRespCode = respCode;
    }

}
