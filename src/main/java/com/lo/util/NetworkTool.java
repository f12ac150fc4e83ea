/*
 * Answers two network questions: what kind of network is connected, and what a URL returns for a
 * plain GET. getNetworkState maps the active connection to 0, 1 or 2. getContent blocks for the
 * whole download, so it belongs off the main thread.
 */
package com.lo.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkTool {

	/**
	 * Private, so other code sees only the returned numbers 0, 1 and 2.
	 */
	private static final int NETWORK_NONE = 0;
	private static final int NETWORK_WIFI = 1;
	private static final int NETWORK_MOBILE = 2;

	/**
	 * NETWORK_NONE (0) without a connected network, NETWORK_WIFI (1) on wifi, NETWORK_MOBILE (2)
	 * on the mobile network; any other network counts as none.
	 */
	public static int getNetworkState(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// null when there is no default network, as in flight mode.
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return NETWORK_NONE;
		}
		switch (info.getType()) {
		case ConnectivityManager.TYPE_WIFI:
			return NETWORK_WIFI;
		case ConnectivityManager.TYPE_MOBILE:
			return NETWORK_MOBILE;
		// Ethernet and other types also report 0.
		default:
			return NETWORK_NONE;
		}
	}

	/**
	 * The body of an HTTP GET of url, read as UTF-8.
	 *
	 * @throws IOException when the server cannot be reached or answers with an error status
	 */
	public static String getContent(String url) throws IOException {
		// A malformed url throws MalformedURLException, itself an IOException.
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			InputStream in = conn.getInputStream();
			// The whole body is gathered before decoding, so a UTF-8 character split across two
			// 1024-byte reads still decodes correctly.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			return out.toString("UTF-8");
		} finally {
			// Runs whether the read succeeds or throws, so the connection is always released.
			conn.disconnect();
		}
	}

}
