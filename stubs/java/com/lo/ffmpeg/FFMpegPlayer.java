/*
 * Stand-in for the native FFmpeg player (com.lo.ffmpeg.FFMpegPlayer) that PlayerCore drives. It
 * has no H.264 decoder: prepare() only opens the data source, and while playing each packet
 * handed to _setVideoData becomes one RGB_565 frame of the size set by setWidthAndHeigh (the
 * size the camera reported), given to PlayerCore.setPixBuffer. The frame is filled with a colour
 * taken from a hash of the packet bytes, so different packets give different frames.
 */
package com.lo.ffmpeg;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * Reuses one frame array, reallocated only when the size changes, and hands that same array to
 * PlayerCore.setPixBuffer for every packet; mPlaying is volatile, so start and suspend take no
 * lock.
 */
public class FFMpegPlayer {

	private String mDataSource;
	private PlayerCore mPlayerCore;
	private int mWidth;
	private int mHeight;
	private volatile boolean mPlaying = false;
	private byte[] mFrame;

	public FFMpegPlayer() {
	}

	public void setDataSource(String path) {
		mDataSource = path;
	}

	public void setPlayerCore(PlayerCore playerCore) {
		mPlayerCore = playerCore;
	}

	public void setWidthAndHeigh(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	public void prepare() throws IOException {
		if (!new File(mDataSource).canRead()) {
			throw new IOException("Cannot open " + mDataSource);
		}
	}

	public void start() {
		mPlaying = true;
	}

	public void suspend() {
		mPlaying = false;
	}

	public boolean isPlaying() {
		return mPlaying;
	}

	public int getVideoWidth() {
		return mWidth;
	}

	public int getVideoHeight() {
		return mHeight;
	}

	/**
	 * Turns one packet into one frame. Packets that arrive while not playing are dropped.
	 */
	public synchronized void _setVideoData(byte[] data) {
		if (!mPlaying) {
			return;
		}
		int size = mWidth * mHeight * 2;
		if (mFrame == null || mFrame.length != size) {
			mFrame = new byte[size];
		}
		int hash = Arrays.hashCode(data);
		// RGB_565 in the native (little-endian) order that Bitmap.copyPixelsFromBuffer reads.
		int color = ((hash >> 16) & 0xF800) | ((hash >> 5) & 0x07E0) | (hash & 0x001F);
		for (int i = 0; i < size; i += 2) {
			mFrame[i] = (byte) color;
			mFrame[i + 1] = (byte) (color >> 8);
		}
		mPlayerCore.setPixBuffer(mFrame);
	}
}
