/*
 * Common header for pooled audio chunks: sample count, source type tag and pool status.
 */
package com.lo.ffmpeg;

public abstract class AudioBuffer
{

    public static int NS_STATUS_CAN_USE = 0; // 数据可以使用
    public static int NS_STATUS_IN_USE = 1; // 正在使用
    public static int NS_STATUS_IN_LIST = 2;// 在数据列表中

    public int length;
    public char type;
    public int nstatus = G726AudioBuffer.NS_STATUS_CAN_USE;

}
