/*
 * Gives SQLiteOpenHelper access to the database file named in Constants.DataBaseInfo, at the
 * version given there.
 */
package com.lo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lo.util.Constants;

/**
 * Opens devices.db, which the HCS sends at login (ClientInputThread writes it). The tables come
 * with the file, so this helper creates and upgrades nothing.
 */
public class DeviceDbHelper extends SQLiteOpenHelper {

	public DeviceDbHelper(Context context) {
		super(context, Constants.DataBaseInfo.DATABASE_NAME, null,
				Constants.DataBaseInfo.DATABASE_VERSION);
	}

	/**
	 * Left empty, so when the file is absent the opened database has no tables.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
