/*
 * Turns a local date-time text into epoch milliseconds, falling back to the current time so the
 * caller always gets a value.
 */
package com.lo.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class TimeUtil {
	private static LOlogger mLogger = new LOlogger(TimeUtil.class);

	/**
	 * Milliseconds since the epoch of a local time "yyyy-MM-dd HH:mm", the weather's live reading
	 * time, e.g. "2014-05-01 17:05". Text in another form gives the current time.
	 */
	public static long getLongTime(String time) {
		// A new SimpleDateFormat per call, because instances are not thread-safe. Locale.US keeps
		// digits ASCII on any device.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		try {
			// Parses in the device time zone, and text after the minutes is ignored: "2014-05-01
			// 17:05:30" equals "2014-05-01 17:05".
			return sdf.parse(time).getTime();
		} catch (ParseException e) {
			mLogger.warn("Unknown time format: {}", time);
			return System.currentTimeMillis();
		}
	}

}
