/*
 * On each connectivity broadcast, calls onNetChange on every registered handler first. After that,
 * and only after a normal login, it sets GetMsgService's online flag and either reconnects or
 * shuts the Client down.
 */
package com.lo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.lo.client.Client;
import com.lo.service.GetMsgService;
import com.lo.util.LOlogger;
import com.lo.util.Utils;

import java.util.ArrayList;

/**
 * Connectivity changes are told to LeadonApplication's listeners, and acted on only after a normal
 * login. Before that the connection is left alone.
 */
public class AppBroadcastReceiver extends BroadcastReceiver {
	private static final LOlogger mLogger = new LOlogger(
			AppBroadcastReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		// Intents with any other action are ignored.
		if (intent.getAction().equals(
				ConnectivityManager.CONNECTIVITY_ACTION)) {
			// Iterating over a copy lets a handler add or remove listeners inside onNetChange
			// without disturbing the loop.
			for (LeadonApplication.EventHandler handler : new ArrayList<LeadonApplication.EventHandler>(
					LeadonApplication.mListeners)) {
				handler.onNetChange();
			}
			if (LeadonApplication.isLoginNormal) {
				if (Utils.isNetworkAvailable(context)) {
					GetMsgService.isOnLine = true;
					mLogger.debug("Network is Available, set "
							+ "GetMsgService.isOnLine = true");
					GetMsgService.service.wifiConnected();
					GetMsgService.service.checkConnect(3);
				} else {
					mLogger.debug("Network is NOT Available");
					GetMsgService.isOnLine = false;
					GetMsgService.service.wifiDisconnected();
					// closeClient runs on its own named thread, so onReceive, which runs on the
					// main thread, returns without waiting for it.
					new Thread(new Runnable(){

						@Override
						public void run() {
							mLogger.debug("In AppBroadcastReceiver close Client");
							Client.getInstance().closeClient();
						}}, "AppB-C-Rec-Thread").start();
				}
			}
		}
	}
}
