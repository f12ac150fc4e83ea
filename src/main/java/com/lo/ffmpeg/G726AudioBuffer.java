package com.lo.ffmpeg;

public class G726AudioBuffer extends AudioBuffer
{

    /**
     * Capacity of 2048 bytes; addData rejects longer chunks.
     */
    public byte[] data = new byte[2048];
}
