/*
 * Runs one background job per start() behind a progress dialog and routes its outcome back to the
 * main thread. start() shows the dialog, arms the timeout on the main-looper handler and hands
 * execute() to a new thread. Anything the job sends to getHandler() cancels the timeout, closes
 * the dialog and reaches the executor's handleMessage. The isDelayed flag, cleared by every
 * start(), decides whether a timeout that fires becomes the failure message.
 */
package com.lo.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lo.views.LeaProgressDialog;

/**
 * Shows a progress dialog while an exchange with the HCS runs. start() shows it and runs the
 * executor's execute() on a worker thread; the results come back as messages to getHandler(),
 * which close the dialog and pass each message on to the executor's handleMessage on the main
 * thread. If no reply is marked with setDelayed(true) within TIMEOUT ms, the executor gets the
 * failure message (what 1). The dialog can be started again, e.g. to save after an add.
 */
public class LoadingDialog {
	private static LOlogger mLogger = new LOlogger(LoadingDialog.class);

	/**
	 * 10 * 1000 = 10000 ms from start() until mTimeoutChecker runs.
	 */
	private static final int TIMEOUT = 10 * 1000;
	/**
	 * The executor sees this what next to its own replies, so its reply codes should not use 1.
	 */
	private static final int MSG_FAIL = 1;

	private Context mContext;
	private LoadingDialogExecute mExecute;
	private LeaProgressDialog mDialog;
	/**
	 * Set from any thread through setDelayed but read by mTimeoutChecker on the main thread, hence
	 * volatile.
	 */
	private volatile boolean isDelayed;

	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Any message counts as an answer, so the pending timeout is dropped and cannot send a
			// second, failing message afterwards.
			removeCallbacks(mTimeoutChecker);
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			mExecute.handleMessage(msg);
		}
	};

	private final Runnable mTimeoutChecker = new Runnable() {
		@Override
		public void run() {
			if (!isDelayed) {
				mLogger.warn("No reply within {} ms", TIMEOUT);
				mHandler.sendEmptyMessage(MSG_FAIL);
			}
		}
	};

	public LoadingDialog(Context context, LoadingDialogExecute execute) {
		mContext = context;
		mExecute = execute;
	}

	/**
	 * Call on the main thread.
	 */
	public void start() {
		isDelayed = false;
		// A restart before the last timeout fired would otherwise leave two checkers queued, and
		// the old one could fail the new run early.
		mHandler.removeCallbacks(mTimeoutChecker);
		// The dialog is built once and reused, so a second start() shows the same window again.
		if (mDialog == null) {
			mDialog = LeaProgressDialog.createDialog(mContext);
			mDialog.setMessage("请稍候...");
		}
		mDialog.show();
		mHandler.postDelayed(mTimeoutChecker, TIMEOUT);
		// Each start() uses a fresh thread, so execute() must deliver its result through
		// getHandler() rather than touching views.
		new Thread(new Runnable() {
			@Override
			public void run() {
				mExecute.execute();
			}
		}, "LoadingDialog-Thread").start();
	}

	public Handler getHandler() {
		return mHandler;
	}

	/**
	 * true: a reply came, so the timeout gives no failure.
	 */
	public void setDelayed(boolean delayed) {
		isDelayed = delayed;
	}

}
