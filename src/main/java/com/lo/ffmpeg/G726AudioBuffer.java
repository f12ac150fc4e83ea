package com.lo.ffmpeg;

public class G726AudioBuffer extends AudioBuffer
{

    /**
     * Capacity of 1024 bytes; addData rejects longer chunks.
     */
    public byte[] data = new byte[1024];
}
