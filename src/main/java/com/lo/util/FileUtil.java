/*
 * Small static helpers for folders, files and the external storage state; failures are logged
 * rather than thrown.
 */
package com.lo.util;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

public class FileUtil {
	private static LOlogger mLogger = new LOlogger(FileUtil.class);

	/**
	 * Makes the folder path and any missing parents.
	 */
	public static void createFolder(String path) {
		File folder = new File(path);
		// When mkdirs returns false, only a warning is logged, and callers get no result to check.
		if (!folder.exists() && !folder.mkdirs()) {
			mLogger.warn("Can't create folder {}", path);
		}
	}

	/**
	 * Makes the file name in folder dir (and dir, when missing). A file already there is kept.
	 *
	 * @return the file, or null when it cannot be made
	 */
	public static File createNewFile(String dir, String name) {
		createFolder(dir);
		File file = new File(dir, name);
		try {
			// createNewFile returns false when the file already exists; that result is ignored, so
			// an existing file is returned as it is.
			file.createNewFile();
			return file;
		} catch (IOException e) {
			mLogger.error("Can't create file " + file.getPath(), e);
			return null;
		}
	}

	/**
	 * Whether the external storage (SD card) is mounted for reading and writing.
	 */
	public static boolean isHaveExternalStorage() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

}
