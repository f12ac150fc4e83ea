/*
 * Opens the "users" SQLite database for stored login details and creates user_table on first
 * creation. On upgrade it rewrites the loginHost of rows holding one fixed host name to one fixed
 * address, leaving the schema and other rows as they are.
 */
package com.lo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lo.util.Constants;
import com.lo.util.LOlogger;

/**
 * 用户登录信息存储在这张表
 */

public class UserDbHelper extends SQLiteOpenHelper {

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on databases created at a lower
	 * version.
	 */
	private static final int DATABASE_VERSION = 3;
	public static final String TABLE_NAME="user_table";
	private static LOlogger mLogger = new LOlogger(UserDbHelper.class);
	
	public UserDbHelper(Context context) {
		super(context, "users", null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sqlString="CREATE TABLE "+TABLE_NAME+" ("
				+ "_id integer primary key,"
				+ "userName text, "
				+ "passwd text, "
				+ "headPortrait blob, "
				+ "loginHost text, "
				+ "port INTEGER, "
				+ "isSavePasswd INTEGER, "
				+ "isAutoLogin INTEGER, "
				+ "lastLoginTime long)";
		db.execSQL(sqlString);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// rows that still point at the old host name are moved to the IP address
		ContentValues cv =new ContentValues();
		cv.put("loginHost", "203.0.113.10");
		
		String whereArgs[]={String.valueOf("legacy-host.example")};
		// update returns the number of rows changed, which is logged; rows with any other host
		// keep their value.
		int rowsAffected = db.update(TABLE_NAME, cv, "loginHost=?", whereArgs);
		mLogger.info("DataBase {} Upgraded, from verson {} to version {}, will have [{}] rows Affected , and than do onCreate(db).", 
				Constants.MESSAGE_DB_FILE_PAHT,oldVersion,newVersion,rowsAffected);
	}

}
