/*
 * Delivers main-thread messages to an owner without keeping the owner reachable.
 * handleMessage(Message) dereferences the weak reference and forwards to the subclass's
 * two-argument handleMessage only while the owner is still alive.
 */
package com.lo.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A main-thread Handler that holds its owner (usually an Activity) only weakly, so queued
 * messages do not keep a closed page alive. Messages that arrive after the owner was collected
 * are dropped.
 */
public abstract class WeakReferenceHandler<T> extends Handler {
	private WeakReference<T> mReference;

	public WeakReferenceHandler(T reference) {
		// Bound to the main looper, so handling runs on the UI thread whichever thread built the
		// handler.
		super(Looper.getMainLooper());
		mReference = new WeakReference<T>(reference);
	}

	@Override
	public void handleMessage(Message msg) {
		T reference = mReference.get();
		if (reference != null) {
			// The strong local keeps the owner alive for the whole call, so it cannot be collected
			// while the subclass is handling the message.
			handleMessage(reference, msg);
		}
	}

	protected abstract void handleMessage(T reference, Message msg);
}
