/*
 * Opens the SQLite file named by Constants.MESSAGE_DB_FILE_PAHT and defines its one messages
 * table, which MessageManager fills and reads. On a schema version change, onUpgrade drops the
 * table and recreates it, so stored messages are discarded rather than migrated.
 */
package com.lo.messages;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lo.util.Constants;
import com.lo.util.LOlogger;

public class MessageDbHelper extends SQLiteOpenHelper {

    public static final String TABLE_NAME = "messages";
    /**
     * Raising this makes onUpgrade run on the next open, which deletes every stored message.
     */
    private static final int DATABASE_VERSION = 1;
    private static LOlogger mLogger = new LOlogger(MessageDbHelper.class);

	public MessageDbHelper(Context context) {
		super(context, Constants.MESSAGE_DB_FILE_PAHT, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
        mLogger.debug("onCreate init tables");
        // The column order matters because MessageManager.addMsg2Db inserts values by position,
        // not by column name.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME +
                "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                " rTimeStamp INTEGER," +
                " sTimeStamp INTEGER," +
                " priority INTEGER," +
                " msgType INTEGER, "+
                " deviceId INTEGER," +
                " content BLOB)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String sql = "drop table if exists " + TABLE_NAME;
        db.execSQL(sql);
        mLogger.info("DataBase {} Upgraded, from verson {} to version {}, will exec {}, and than do onCreate(db).",
                Constants.MESSAGE_DB_FILE_PAHT,oldVersion,newVersion,sql);
        onCreate(db);
	}
}
