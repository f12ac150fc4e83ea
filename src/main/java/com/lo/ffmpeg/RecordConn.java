/*
 * Captures 8 kHz mono 16-bit microphone audio on a background thread and hands each chunk to an
 * AudioRecordResult callback. When the chunk size is 320 bytes, each chunk is first encoded with
 * EncG726. The constructor prepares the AudioRecord through initRecorder. StartRecord picks the
 * chunk size from the camera type and starts the loop; stopRecord ends the loop and destroys the
 * encoder state; releaseRecorder frees the AudioRecord. The running flag is the only stop signal
 * shared between the caller's thread and the record thread.
 */
package com.lo.ffmpeg;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;

import com.encoder.util.EncG726;
import com.lo.util.LOlogger;

public class RecordConn {
	private static final LOlogger mLogger = new LOlogger(RecordConn.class);
	private AudioRecordResult audioResult = null;
	private boolean bInitG726Enc = false;
	/**
	 * Written by stopRecord on the caller's thread and polled by the record loop, hence volatile.
	 */
	private volatile boolean bRecordThreadRuning = false;
	private boolean isRecordInitSucceed = true;// 开启录音是否出错

	private byte[] m_inReadData = null;
	private AudioRecord m_in_rec = null;
	private int nReadByteNum = 0;

	byte[] outG726Buf = new byte[1024];
	/**
	 * One-element out parameter: the encoder fills index 0, which is then passed on as the encoded
	 * length.
	 */
	long[] outG726BufLen = new long[1];
	private Thread recordThread = null;

	public RecordConn() {
		initRecorder();
	}

	public void StartRecord(char ipCamType, AudioRecordResult paramAudioRecordResult) {
		audioResult = paramAudioRecordResult;
		if (!bRecordThreadRuning)
		{
			switch (ipCamType)
			{
			case 'H':
			case 'M':
				if (!bInitG726Enc)
				{
					EncG726.g726_enc_state_create((byte)0, (byte)2);
					bInitG726Enc = true;
				}
				// 320 bytes are 160 16-bit samples, which is 20 ms at 8000 Hz; likewise 640 bytes
				// is 40 ms and 1024 bytes is 64 ms. A type not listed keeps the previous value,
				// which is 0 before any call.
				nReadByteNum = 320;
				break;
			case 'L':
				nReadByteNum = 1024;
				break;
			case 'B':
				nReadByteNum = 640;
				break;
			}
			mLogger.debug("Ipcam type is {}", ipCamType);
			bRecordThreadRuning = true;
			recordThread = new Thread(new RecordThread(), "RecordThread");
			recordThread.start();

		}

	}

	class RecordThread implements Runnable
	{
		public RecordThread()
		{}

		private int readLen = 0;

		@Override
		public void run()
		{
			if (isRecordInitSucceed)
			{
				m_in_rec.startRecording();
				while (bRecordThreadRuning)
				{
					do {readLen = m_in_rec.read(m_inReadData, 0, nReadByteNum);}
					while(readLen==0);
					// The encoder is chosen by chunk size rather than by type, so only the 'H' and
					// 'M' types reach it.
					if (audioResult != null && nReadByteNum == 320)
					{
						EncG726.g726_encode(m_inReadData, readLen, outG726Buf, outG726BufLen);
						audioResult.AudioRecordData(outG726Buf, (int)outG726BufLen[0]);
					}
					else if (audioResult != null)
					{
						audioResult.AudioRecordData(m_inReadData, readLen);
					}
				}
				m_in_rec.stop();
			}
		}
	}

	public void stopRecord() {
		bRecordThreadRuning = false;
		try {
			recordThread.interrupt();
			// The flag is cleared first so the loop exits after its current read; join then waits
			// for m_in_rec.stop(). If recording never started, recordThread is null and the empty
			// catch swallows the exception.
			recordThread.join();
		} catch (Exception e) {
		}
		bInitG726Enc = false;
		EncG726.g726_enc_state_destroy();
		recordThread = null;

		synchronized (this) {
			if (bRecordThreadRuning || recordThread == null)
			{
				bRecordThreadRuning = false;
			}
		}
		mLogger.debug("Stop Recording Audio");
	}

	public void releaseRecorder() {
		m_in_rec.release();
	}

	public boolean initRecorder() {
		int m_16audiominibuffsize = 0;
		m_16audiominibuffsize = AudioRecord.getMinBufferSize(8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		if (m_16audiominibuffsize < 0)
		{
			return false;
		}
		// Clamping to 1024 keeps m_inReadData large enough for the biggest chunk StartRecord asks
		// for.
		if (m_16audiominibuffsize < 1024)
		{
			m_16audiominibuffsize = 1024;
		}
		m_in_rec = new AudioRecord(AudioSource.MIC, 8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT, m_16audiominibuffsize);
		if (m_in_rec == null)
		{
			return false;
		} else if (m_in_rec.getState() == AudioRecord.STATE_UNINITIALIZED)
		{
			isRecordInitSucceed = false;
			return false;
		}
		m_inReadData = new byte[m_16audiominibuffsize];
		mLogger.debug("Init Recording Audio");
		return true;
	}

	public interface AudioRecordResult
	{
		void AudioRecordData(byte[] Outbuffer, int len);
	}

}
