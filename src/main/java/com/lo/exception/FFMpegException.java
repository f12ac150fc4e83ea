/*
 * The code survives only in the message text; there is no getter, so handlers read it from
 * getMessage.
 */
package com.lo.exception;

/**
 * Thrown when the native FFmpeg player cannot be set up; code tells the failure (-1: the native
 * libraries did not load) and leads the message, e.g. "-1: Couldn't load native libs".
 */
public class FFMpegException extends Exception {
	private static final long serialVersionUID = -3640473021947716386L;

	public FFMpegException(int code, String msg) {
		super(code + ": " + msg);
	}

}
