/*
 * Stand-in for the Baidu location SDK (com.baidu.location.LocationClient) on a device without
 * the SDK's location service. The "fix" names the city set in the system property
 * lo.location.city (read when the location is requested); with the property unset, the result
 * has no city (getCity() returns null). As with the real SDK, results reach the registered
 * listeners on the main thread, and only while the client is started.
 */
package com.baidu.location;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LocationClient {

	// The system property that names the city this device is in.
	private static final String CITY_PROPERTY = "lo.location.city";

	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private volatile boolean mStarted = false;

	/**
	 * The context is ignored here, whereas the SDK's client uses it to reach its location service.
	 */
	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		synchronized (mListeners) {
			mListeners.add(listener);
		}
	}

	public void start() {
		mStarted = true;
	}

	/**
	 * Takes one fix and delivers it on the main thread. Nothing is delivered unless the client
	 * is started, or when it is stopped before the delivery runs.
	 */
	public void requestLocation() {
		if (!mStarted) {
			return;
		}
		final BDLocation location = new BDLocation(System.getProperty(CITY_PROPERTY));
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (!mStarted) {
					return;
				}
				List<BDLocationListener> listeners;
				synchronized (mListeners) {
					listeners = new ArrayList<BDLocationListener>(mListeners);
				}
				for (BDLocationListener listener : listeners) {
					listener.onReceiveLocation(location);
				}
			}
		});
	}

	public void stop() {
		mStarted = false;
		mHandler.removeCallbacksAndMessages(null);
	}
}
