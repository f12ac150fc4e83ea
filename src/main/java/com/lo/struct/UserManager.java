/*
 * Keeps saved login accounts in the user_table SQLite table and mirrors them in an in-memory list
 * loaded once at construction, newest login first. Lookups read only that list, removeUser changes
 * both table and list, and updateDatabase writes only the table, so its changes show up in the
 * list of a manager created later. closeDB should come last, since every database method needs the
 * open connection.
 */
package com.lo.struct;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.lo.db.UserDbHelper;
import com.lo.util.LOlogger;

import java.util.LinkedList;
import java.util.List;

public class UserManager {
	
	private static final LOlogger mLogger = new LOlogger(UserManager.class);
	
	private UserDbHelper dbHelper;
	private SQLiteDatabase dataBase;
	
	private List<User> userList = new LinkedList<User>();

	/**
	 * An open failure is logged and not rethrown, leaving dataBase null.
	 */
	public UserManager(Context ctx) {
		dbHelper = new UserDbHelper(ctx);
		try{
			dataBase = dbHelper.getWritableDatabase();
		}catch(SQLiteException e){
			mLogger.error("user db open error, {}", e);
		}

		readUserFromDB();
	}
	
	public void closeDB(){
		if(dataBase != null){
			dataBase.close();
			dataBase = null;
		}
	}

	/**
	 * Returns the live list, so callers' edits change the manager's view.
	 */
	public List<User> getAllLoginedUsers() {
		return userList;
	}

	/**
	 * Index 0 is the most recent login because the load query sorts by lastLoginTime descending.
	 */
	public User getLastLoginedUser() {
		return userList.isEmpty() ? null : userList.get(0);
	}

	public User getUserByName(String name) {
		User user = null;
		for (User pUser : userList) {
			if (pUser.getUserName().equals(name)) {
				user = pUser;
				break;
			}
		}
		return user;
	}

	/**
	 * Returns false on SQLException and then leaves the list as it was; rows are matched by
	 * userName only.
	 */
	public boolean removeUser(User user) {
		boolean ret = true;
		try{
			dataBase.delete("user_table", "userName=?", new String[] { user.getUserName() });
			userList.remove(user);
		}catch(SQLException e){
			mLogger.error("Delete User from DB error, {}", e);
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Acts as an upsert: when the update touches no row (count 0) the account is inserted with its
	 * userName, and both paths stamp the current time so it sorts first on the next load.
	 */
	public void updateDatabase(User user){
		if (updateUserTable(user) == 0){
			ContentValues cv = new ContentValues();
			cv.put("userName",		user.getUserName());
			cv.put("passwd",		user.getPassWord());
			cv.put("headPortrait", 	user.getHeadPortraitBytes());
			cv.put("loginHost", 	user.getLoginHost());
			cv.put("port", 			user.getPort());
			cv.put("isSavePasswd", 	user.isSavePasswd());
			cv.put("lastLoginTime", System.currentTimeMillis());
			dataBase.insert("user_table", null, cv);
		}
	}
	
	private Cursor queryAllLoginedCursor() {
		String sqlString = "SELECT * FROM " + "user_table"
				+ " ORDER BY " + "lastLoginTime" + " DESC";
		return dataBase.rawQuery(sqlString, null);
	}

	private void readUserFromDB() {
		Cursor c = queryAllLoginedCursor();
		while (c.moveToNext()) {
			User user = new User();
			user.setUserName(c.getString(c.getColumnIndex("userName")));
			user.setPassWord(c.getString(c.getColumnIndex("passwd")));
			user.setLoginHost(c.getString(c.getColumnIndex("loginHost")));
			user.setPort(c.getInt(c.getColumnIndex("port")));
			// isSavePasswd is stored as a boolean column and read back as true only for the value
			// 1.
			user.setSavePasswd(c.getInt(c.getColumnIndex("isSavePasswd")) == 1);
			user.setLastLoginTS(c.getLong(c.getColumnIndex("lastLoginTime")));
			user.setHeadPortraitBytes(c.getBlob(c.getColumnIndex("headPortrait")));
			userList.add(user);
		}
		c.close();
	}

	private int updateUserTable(User user) {
		ContentValues cv = new ContentValues();
		cv.put("passwd", user.getPassWord());
		cv.put("headPortrait", user.getHeadPortraitBytes());
		cv.put("loginHost", user.getLoginHost());
		cv.put("port", user.getPort());
		cv.put("isSavePasswd", user.isSavePasswd());
		cv.put("lastLoginTime", System.currentTimeMillis());
		String[] args = { user.getUserName() };
		return dataBase.update("user_table", cv, "userName=?", args);
	}
}
