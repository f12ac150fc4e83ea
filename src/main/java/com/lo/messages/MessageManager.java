/*
 * Keeps the in-memory message list shown to the user and copies each added message into the SQLite
 * messages table. readDataFromDb must run first to open the database. queryAll then rebuilds the
 * list from the newest rows of the last seven days, newest first, with day split-line entries
 * between days, and adds a welcome message when nothing is found. addMessage writes to both the
 * list and the table. The single instance hands out its live list, so every caller shares that
 * state. closeDB releases the handle.
 */
package com.lo.messages;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.lo.activity.R;
import com.lo.app.LeadonApplication;
import com.lo.util.LOlogger;
import com.lo.util.NetDataTypeTransform;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class MessageManager {
    private static LOlogger mLogger = new LOlogger(MessageManager.class);

    /**
     * Created eagerly, so every getInstance call returns this same object and list.
     */
    private static MessageManager instance = new MessageManager();


    private SQLiteDatabase db;
    private MessageDbHelper helper;

	/**
	 * Holds real messages and split-line entries together; getAllMessages returns this list
	 * itself, so changes made by callers change the manager's state.
	 */
	private List<MessageStruct> mMessageList = new LinkedList<MessageStruct>();

	/**
	 * Upper bound on the rows queryAll loads, applied after sorting newest first.
	 */
	private static final int MAX_QUERY_COUNT = 50;

	private MessageManager(){
		
	}

    public static MessageManager getInstance(){
        return instance;
    }


    /**
     * If getWritableDatabase throws, db keeps its previous value (null on first call), and
     * queryAll and closeDB then do nothing, and addMessage keeps the message in the list alone.
     */
    public void readDataFromDb(Context context){
        mLogger.debug("Read Message From DB");
        // Each call builds a new helper and replaces db if the open succeeds.
        helper = new MessageDbHelper(context);
        try{
            db = helper.getWritableDatabase();
        }catch(SQLiteException e){
            mLogger.error("Message database cannot be opened", e);
        }

    }

    /**
     * Returns the midnight that starts sTimeStamp's day, counted back from lastDayTS in whole
     * 86,400,000 ms days, or 0 when the message is after lastDayTS. Example: a message 10 hours
     * before lastDayTS gives 36,000,000 / 86,400,000 = 0, plus 1 day, so the result is lastDayTS
     * minus one day.
     */
    private long getTimeDiffTS(long lastDayTS, long sTimeStamp){
        long ret= 0;
        long diff = (lastDayTS - sTimeStamp);
        if(diff>=0){
            diff = diff/86400000+1;
            ret = lastDayTS-diff*86400000;
        }
        return ret;
    }

    public void queryAll(){
        if(db != null){
            mMessageList.clear();
            Cursor c = queryLastestMsgCursor();
            mLogger.debug("Query from database, count is {}", c.getCount());
            long sTimeStamp=0,splitLineTS=0,oldSplitLineTS=0,lastDayTS=0;
            // Truncated to today's local midnight; messages after it get no split line.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY,0);
            cal.set(Calendar.SECOND,0);
            cal.set(Calendar.MINUTE,0);
            cal.set(Calendar.MILLISECOND,0);

            lastDayTS = cal.getTimeInMillis();

            // Rows come newest first, so a new split line is added only when the day changes, and
            // it goes ahead of that day's messages. The list starts empty.
            while(c.moveToNext()){
                sTimeStamp = c.getLong(c.getColumnIndex("sTimeStamp"));
//                insert a day split line before each older day's messages
                splitLineTS = getTimeDiffTS(lastDayTS,sTimeStamp);
                // A zero result means today, and today's messages get no split line.
                if((splitLineTS != 0) && (oldSplitLineTS != splitLineTS)){
                    MessageStruct message = new MessageStruct();
                    message.setMsgType(MessageStruct.MSG_TYPE_SPLITLINE);
                    message.setSendTimeStamp(splitLineTS);
                    mMessageList.add(message);
                    oldSplitLineTS = splitLineTS;
                }
                MessageStruct message = new MessageStruct();
                message.setDeviceId(c.getInt(c.getColumnIndex("deviceId")));
                message.setMsgType(c.getShort(c.getColumnIndex("msgType")));
                message.setPriority(c.getShort(c.getColumnIndex("priority")));
                message.setSendTimeStamp(sTimeStamp);
                message.setReTimeStamp(c.getLong(c.getColumnIndex("rTimeStamp")));
                message.setContent(c.getBlob(c.getColumnIndex("content")));
                mMessageList.add(message);
            }

            // The count includes split lines, but these only appear next to a row, so this is true
            // only when the query returned no rows.
            if(getMessageCount()==0){
                mLogger.debug("GetMessageCount is 0, add welcome message");
                String welcom = LeadonApplication.getLeadonContext().getString(R.string.welcome_to_use);
                // Priority 0 marks the welcome message, so getLatestMsgSeconds skips it.
                MessageStruct msg = new MessageStruct(System.currentTimeMillis(),0,
                        (short) 0,
                        MessageStruct.MSG_TYPE_STRING,
                        NetDataTypeTransform.stringToBytes(welcom));
                // addMessage also stores the welcome message in the table, so later queries load
                // it while it is within the seven-day window.
                addMessage(0,msg);
            }
            c.close();
        }
    }

    /**
     * The send time, in seconds, of the newest message from the HCS that the list holds, or 0 for
     * none: split lines and the welcome message (priority 0) are the app's own.
     */
    public long getLatestMsgSeconds(){
        long latest = 0;
        for(MessageStruct msg : mMessageList){
            if(msg.getMsgType() != MessageStruct.MSG_TYPE_SPLITLINE && msg.getPriority() != 0){
                // Send times are kept in milliseconds, so dividing by 1000 gives seconds.
                latest = Math.max(latest, msg.getSendTimeStamp() / 1000);
            }
        }
        return latest;
    }

    /**
     * pos must be between 0 and the list size, or LinkedList throws IndexOutOfBoundsException. The
     * list is updated even when no database is open.
     */
    public void addMessage(int pos, MessageStruct msg){
        mMessageList.add(pos,msg);
        addMsg2Db(msg);
    }

	public final List<MessageStruct> getAllMessages(){
		return mMessageList;
	}
	
	public final int getMessageCount(){
		return mMessageList.size();
	}

    public void closeDB(){
        if(db != null){
            db.close();
        }
    }

    private void addMsg2Db(MessageStruct msg){
        if(db == null){
            return;
        }
        // Passing null for _id lets AUTOINCREMENT assign the key. The remaining values follow the
        // table's column order.
        db.execSQL("INSERT INTO messages VALUES(null, ?, ?, ?, ?, ?, ?)",
                new Object[]{msg.getReTimeStamp(), msg.getSendTimeStamp(), msg.getPriority(), msg.getMsgType(), msg.getDeviceId(), msg.getContent()});

    }
    private Cursor queryTheCursor(){
        return db.rawQuery("SELECT * FROM messages", null);
    }
    private Cursor queryLastestMsgCursor(){
//        messages of the last 7 days, at most MAX_QUERY_COUNT
        long sevenDaysAgo = System.currentTimeMillis() - (7*24*60*60*1000) ;
        // Both bounds are strict, so rows stamped at or after the current time are left out.
        String sqlString = "SELECT * FROM messages WHERE " + "sTimeStamp > "+ String.valueOf(sevenDaysAgo) +
                " AND sTimeStamp < " + String.valueOf(System.currentTimeMillis()) +
                " ORDER BY sTimeStamp DESC " +" limit "+ String.valueOf(MAX_QUERY_COUNT) ;
        return db.rawQuery(sqlString, null);
    }


}
