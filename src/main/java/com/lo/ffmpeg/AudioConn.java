/*
 * Queues decoded audio chunks and plays them from a background thread on an 8 kHz mono 16-bit
 * AudioTrack. Two pools of ten buffers back two queues, one for byte chunks and one for short
 * chunks. addData takes a CAN_USE buffer, fills it, marks it IN_LIST and appends it. The play
 * thread removes the head of the queue chosen by audioFormat, writes it to the track and marks it
 * CAN_USE again. play creates the track and starts the thread; stop interrupts the thread and
 * stops the track.
 */
package com.lo.ffmpeg;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.decoder.util.DecG726;
import com.lo.util.LOlogger;

import java.util.LinkedList;
import java.util.List;

public class AudioConn
{
    private static final LOlogger mLogger = new LOlogger(AudioConn.class);
    private G726AudioBuffer[] g726DataAllSet;
    private G711AudioBuffer[] g711DataAllSet;

    /**
     * Pool size. Once all ten buffers of one kind are queued and not yet written, addData for that
     * kind returns false until the play thread frees one.
     */
    private int audiodataSize = 10;
    private List<G726AudioBuffer> g726List;
    private List<G711AudioBuffer> g711List;

    /**
     * Set by play before the thread starts and cleared by stop. While it is false, the thread only
     * sleeps in 20 ms steps until interrupted.
     */
    private boolean bAudioPlaying = false;
    private int audioFormat;

    private AudioTrack m_AudioTrack = null;
    /**
     * Set only by play after Init succeeds; later Init calls then return at once and reuse the
     * existing track.
     */
    private boolean bInit = false;

    private Thread audioPlayThread;

    public AudioConn()
    {
        g726List = new LinkedList<G726AudioBuffer>();
        g711List = new LinkedList<G711AudioBuffer>();

        g726DataAllSet = new G726AudioBuffer[audiodataSize];
        g711DataAllSet = new G711AudioBuffer[audiodataSize];

        for (int i = 0; i < audiodataSize; i++)
        {
            g726DataAllSet[i] = new G726AudioBuffer();
            g711DataAllSet[i] = new G711AudioBuffer();
        }

        DecG726.g726_dec_state_create((byte) 0, (byte) 2);

    }

    /**
     * Returns false when the chunk exceeds the 2048-byte buffer capacity or no pooled buffer is
     * free.
     */
    public boolean addData(char ipCamType, byte[] decodedData, int decodedDataLen)
    {
        boolean added = false;

        if (decodedDataLen <= 2048)
        {
            // The status is set before the copy and append, so a later GetFreeG726SaveTruct call
            // skips this buffer.
            G726AudioBuffer localAudioDataBuffer = GetFreeG726SaveTruct();
            if (localAudioDataBuffer != null)
            {
                localAudioDataBuffer.length = decodedDataLen;
                localAudioDataBuffer.type = ipCamType;
                localAudioDataBuffer.nstatus = AudioBuffer.NS_STATUS_IN_LIST;

                System.arraycopy(decodedData, 0, localAudioDataBuffer.data, 0, decodedDataLen);
                synchronized (g726List)
                {
                    g726List.add(localAudioDataBuffer);
                    added = true;
                }

            }
        }

        return added;
    }

    public boolean addData(char ipCamType, short[] decodedData, int decodedDataLen)
    {
        boolean added = false;

        // 1024 is the length of G711AudioBuffer.data, so the copy below stays within it.
        if (decodedDataLen <= 1024)
        {
            G711AudioBuffer localAudioDataBuffer = GetFreeG711SaveTruct();

            if (localAudioDataBuffer != null)
            {
                localAudioDataBuffer.length = decodedDataLen;
                localAudioDataBuffer.type = ipCamType;
                localAudioDataBuffer.nstatus = AudioBuffer.NS_STATUS_IN_LIST;

                System.arraycopy(decodedData, 0, localAudioDataBuffer.data, 0, decodedDataLen);

                synchronized (g711List)
                {
                    g711List.add(localAudioDataBuffer);
                    added = true;
                }
            }
        }

        return added;
    }

    /**
     * Empties only the G726 queue; its buffers go back to the pool.
     */
    public void ClearAll()
    {
        synchronized (g726List)
        {
            for (G726AudioBuffer buffer : g726List)
                buffer.nstatus = AudioBuffer.NS_STATUS_CAN_USE;
            g726List.clear();
        }
    }

    public G726AudioBuffer GetFreeG726SaveTruct()
    {
        G726AudioBuffer buffer = null;

        // Scans the ten buffers and takes the first with CAN_USE; null means every buffer is
        // queued or waiting to be written.
        for (int i = 0; i < audiodataSize; i++)
        {
            if (g726DataAllSet[i].nstatus == G726AudioBuffer.NS_STATUS_CAN_USE)
            {
                buffer = g726DataAllSet[i];
                break;
            }
        }

        return buffer;
    }

    public G711AudioBuffer GetFreeG711SaveTruct()
    {
        G711AudioBuffer buffer = null;

        for (int i = 0; i < audiodataSize; i++)
        {
            // Uses the same CAN_USE constant that G711AudioBuffer inherits through AudioBuffer.
            if (g711DataAllSet[i].nstatus == G726AudioBuffer.NS_STATUS_CAN_USE)
            {
                buffer = g711DataAllSet[i];
                break;
            }
        }

        return buffer;
    }

    /*
     * 功能描述: 申请AudioTrack
     * 
     * @return boolean true表示AudioTrack可用，false表示申请失败
     */
    public boolean Init()
    {
        boolean result = false;

        if (bInit == true)
        {
            result = bInit;
            return result;
        }

        // 申请AudioTrack
        int bufsize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize returns these negative codes when the format is unsupported or the
        // query fails; then no track is made and Init returns false.
        if ((bufsize != AudioTrack.ERROR_BAD_VALUE) && (bufsize != AudioTrack.ERROR))
        {
            try
            {
                // The buffer is twice the reported minimum. Example: a 640-byte minimum gives 1280
                // bytes, which is 80 ms at 8000 16-bit mono samples a second.
                m_AudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
                        AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufsize * 2,
                        AudioTrack.MODE_STREAM);
                m_AudioTrack.play();
                result = true;
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
                result = false;
            }
        }

        return result;
    }

    public boolean isAudioPlaying()
    {
        return bAudioPlaying;
    }

    /**
     * The int AudioFormat shadows the android class name here: 0 selects the byte queue and any
     * other value the short queue. It is recorded only by the call that starts the thread, so
     * calling again while playing keeps the earlier format and returns true.
     */
    public boolean play(int AudioFormat)
    {
        boolean result = false;

        // 申请AudioTrack,失败则直接返回错误
        if (Init() != true)
        {
            result = false;
            return result;
        }
        // Setting bInit here makes later Init calls return early, so a play after stop reuses the
        // same track.
        bInit = true;

        // 启动音频播放线程
        if (bAudioPlaying == false)
        {
            bAudioPlaying = true;

            audioPlayThread = new Thread(new AudioPlayThread(), "AudioPlayThread");
            audioPlayThread.start();
            audioFormat = AudioFormat;
        }
        result = bAudioPlaying;

        return result;
    }

    public G726AudioBuffer G726RemoveData()
    {
        G726AudioBuffer buffer = null;

        synchronized (g726List)
        {

            try
            {
                // Returns null on an empty queue. The head is removed under the same lock that
                // addData appends under, so chunks play in the order they were added.
                if (g726List.size() == 0)
                    return null;
                buffer = g726List.remove(0);
            }
            catch (ArrayIndexOutOfBoundsException e)
            {
            }

            return buffer;
        }
    }

    public G711AudioBuffer G711RemoveData()
    {
        G711AudioBuffer buffer = null;

        synchronized (g711List)
        {
            try
            {
                if (g711List.size() == 0)
                    return null;
                buffer = g711List.remove(0);
            }
            catch (ArrayIndexOutOfBoundsException e)
            {
            }
            return buffer;
        }
    }

    public void stop()
    {
        if (m_AudioTrack != null && audioPlayThread != null)
        {
            try
            {
                audioPlayThread.interrupt();
            }
            catch (Exception e)
            {
            }
            audioPlayThread = null;

            synchronized (this)
            {
                // audioPlayThread was set to null just above, so this test always holds and
                // bAudioPlaying is cleared, letting the next play start a new thread. Chunks still
                // queued stay queued for that thread.
                if (!bAudioPlaying || audioPlayThread == null)
                    bAudioPlaying = false;
            }

            m_AudioTrack.stop();
            mLogger.debug("Stop Playing Audio");
        }
    }

    /**
     * Each outer pass sleeps 20 ms, then polls the selected queue every 10 ms until it gets one
     * chunk.
     * The interrupt from stop() ends the thread.
     */
    public class AudioPlayThread implements Runnable
    {

        @Override
        public void run()
        {
            if (bInit == false)
            {
                bAudioPlaying = false;
            }
            // Starts the track again each time a thread starts, because stop leaves the track
            // stopped but not released.
            m_AudioTrack.play();
            while (true)
            {
                try
                {
                    Thread.sleep(20);

                    while (bAudioPlaying)
                    {
                        if (audioFormat == 0)
                        {
                            G726AudioBuffer localAudioDataBuffer = G726RemoveData();
                            if (localAudioDataBuffer != null)
                            {
                                if (localAudioDataBuffer.data != null)
                                {
                                    // The byte overload writes length bytes; the short overload
                                    // below writes length samples. At 16000 bytes a second, a full
                                    // 2048-byte chunk and a full 1024-sample chunk each hold 128
                                    // ms of sound.
                                    m_AudioTrack.write(localAudioDataBuffer.data, 0,
                                            localAudioDataBuffer.length);
                                    // The buffer returns to the pool only after the write, so
                                    // addData cannot refill a buffer that is still being written.
                                    localAudioDataBuffer.nstatus = AudioBuffer.NS_STATUS_CAN_USE;
                                }
                                // Writes one chunk per outer pass, then goes back to the 20 ms
                                // sleep.
                                break;
                            }
                        }
                        else
                        {
                            G711AudioBuffer localAudioDataBuffer = G711RemoveData();
                            if (localAudioDataBuffer != null)
                            {
                                if (localAudioDataBuffer.data != null)
                                {
                                    m_AudioTrack.write(localAudioDataBuffer.data, 0,
                                            localAudioDataBuffer.length);
                                    localAudioDataBuffer.nstatus = AudioBuffer.NS_STATUS_CAN_USE;
                                }
                                break;
                            }
                        }
                        try
                        {
                            Thread.sleep(10);
                        }
                        catch (InterruptedException e)
                        {
                            mLogger.error("Exception {}", e);
                            return;
                        }
                    }
                }
                catch (InterruptedException e)
                {
                    // An interrupt that arrives during write is not thrown there; the flag stays
                    // set and the next sleep, inner or outer, throws at once and ends the thread.
                    mLogger.error("Exception {}", e);
                    m_AudioTrack.stop();
                    return;
                }

            }
        }

    }

}
