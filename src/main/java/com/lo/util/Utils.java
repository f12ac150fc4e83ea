/*
 * Static, stateless helpers the pages call directly. Toasts are posted to the main looper, so
 * worker threads may request them. The dialog, image-picker, page-opening and version helpers use
 * the given Context and belong on the main thread. closeSocket forwards to the Client singleton,
 * and the hex helper formats bytes for logs or display.
 */
package com.lo.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import com.lo.client.Client;

import java.io.IOException;

/**
 * Small helpers shared by the pages: toasts, prompt dialogs, page changes and a few lookups.
 */
public class Utils {
	private static LOlogger mLogger = new LOlogger(Utils.class);

	/**
	 * Shows text as a short toast. Callable from any thread: the toast is posted to the main
	 * looper.
	 */
	public static void showInfo(final Context context, final String text) {
		// A Handler on the main looper is created per call, so the toast shows even when the
		// caller's thread has no looper.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Shows the string resId as a short toast, from any thread.
	 */
	public static void showInfo(final Context context, final int resId) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * A dialog with the string resources title and message and one "确定" button; a null listener
	 * just closes it.
	 */
	public static void alert(Context context, int title, int message, OnClickListener listener) {
		// Resolves both ids here and delegates to the String overload, so both variants build the
		// same one-button dialog.
		alert(context, context.getString(title), context.getString(message), listener);
	}

	/**
	 * A dialog with "确定" (okListener) and "取消" (cancelListener) buttons; a null listener just
	 * closes it.
	 */
	public static void alert(Context context, int title, int message, OnClickListener okListener,
			OnClickListener cancelListener) {
		// Builder resolves the int title and message itself.
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton("确定", okListener)
				.setNegativeButton("取消", cancelListener).show();
	}

	public static void alert(Context context, String title, String message, OnClickListener listener) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton("确定", listener).show();
	}

	/**
	 * The image an image picker returned: its "data" extra, or, from a picker that ignores the
	 * crop and gives only the image's link, the image read from that link; null when neither.
	 */
	public static Bitmap getPickedBitmap(Context context, Intent data) {
		// getExtras() may be null when the picker returned only a link, hence the check before
		// reading "data".
		Bitmap picked = data.getExtras() == null ? null : (Bitmap) data.getExtras().get("data");
		if (picked == null && data.getData() != null) {
			try {
				// Reads the full image behind the link; on failure the error is logged and null is
				// returned.
				picked = MediaStore.Images.Media.getBitmap(context.getContentResolver(), data.getData());
			} catch (IOException e) {
				mLogger.error("Cannot read the picked image {}", data.getData());
			}
		}
		return picked;
	}

	/**
	 * Closes the connection to the HCS.
	 */
	public static void closeSocket() {
		Client.getInstance().closeClient();
	}

	/**
	 * Opens the page cls, with extras when not null.
	 */
	public static void fowordIntent(Context context, Class<?> cls, Bundle extras) {
		// No new-task flag is added, so context is expected to be an Activity.
		Intent intent = new Intent(context, cls);
		if (extras != null) {
			intent.putExtras(extras);
		}
		context.startActivity(intent);
	}

	/**
	 * The app's versionName, or "" when the package cannot be read.
	 */
	public static String getVerName(Context context) {
		try {
			// Flag 0 asks for no extra package details; only versionName is used.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			mLogger.error("Can't read the version name", e);
			return "";
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// Any connected type counts here, unlike NetworkTool.getNetworkState, which reports only
		// wifi or mobile.
		return info != null && info.isConnected();
	}

	/**
	 * Lower-case hex, two digits a byte: {0x48, 0x0a} gives "480a". null for null or empty.
	 */
	public static String bytesToHexString(byte[] bytes) {
		// Callers get null, not "", for an empty array.
		if (bytes == null || bytes.length == 0) {
			return null;
		}
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// The byte is sign-extended before shifting, so the mask is needed: 0xAB (-85) >> 4 is
			// -6, and & 0x0F gives 0xA, written as 'a'.
			sb.append(Character.forDigit((b >> 4) & 0x0F, 16));
			sb.append(Character.forDigit(b & 0x0F, 16));
		}
		return sb.toString();
	}

}
