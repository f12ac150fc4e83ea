/*
 * Pooled chunk of up to 1024 16-bit samples for AudioConn's short queue.
 */
package com.lo.ffmpeg;

public class G711AudioBuffer extends AudioBuffer
{

    public short[] data = new short[1024];
}
