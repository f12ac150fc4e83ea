/*
 * A process-wide singleton that records activities as they are added and finishes them on request.
 * AppExit builds on finishAllActivity and also stops the message service and closes the HCS
 * socket. The pause flag is only stored here; setPause and isPause are its whole interface.
 */
package com.lo.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lo.service.GetMsgService;
import com.lo.util.LOlogger;
import com.lo.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the open pages so that they can be finished together, and whether the page in front is
 * paused (the app is in the background).
 */
public class AppManager {
	private static final LOlogger mLogger = new LOlogger(AppManager.class);

	private static AppManager instance;
	private List<Activity> activityStack = new ArrayList<Activity>();
	/**
	 * volatile, so a value set on one thread is seen by reads on another.
	 */
	private volatile boolean isPause = false;

	private AppManager() {
	}

	/**
	 * Synchronized so that two threads making the first call cannot create two instances.
	 */
	public static synchronized AppManager getAppManager() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	/**
	 * 从列表中移除页面, 页面未结束时结束它
	 */
	public void finishActivity(Activity activity) {
		activityStack.remove(activity);
		if (!activity.isFinishing()) {
			activity.finish();
		}
	}

	public void finishAllActivity() {
		// Loops over a copy so the list may change while pages finish without a
		// ConcurrentModificationException; the list is then cleared in one step.
		for (Activity activity : new ArrayList<Activity>(activityStack)) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activityStack.clear();
	}

	/**
	 * 退出应用: 结束所有页面, 停止GetMsgService, 关闭与HCS的连接
	 */
	public void AppExit(Context context) {
		mLogger.info("App exit");
		finishAllActivity();
		// GetMsgService is stopped, so the connectivity receiver must no longer act on it.
		LeadonApplication.isLoginNormal = false;
		context.stopService(new Intent(context, GetMsgService.class));
		Utils.closeSocket();
	}

	public void setPause(boolean isPause) {
		this.isPause = isPause;
	}

	public boolean isPause() {
		return isPause;
	}
}
