/*
 * Keeps push feedback records, keyed by message id, in the feedback4push table of a shared
 * database helper. A record is saved with status 0. updateContent replaces its body and sets
 * status 1, loadMarkedFeedback returns all status-1 records for upload, and deleteFeedback removes
 * a record after it is sent. Every method catches its exceptions and returns a neutral result: -1,
 * null or nothing.
 */
package com.tellerio.push.feedback;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cocos.push.service.cache.PushDbHelper;

import java.security.SecureRandom;
import java.util.ArrayList;

public final class FeedbackStore {
private static final String TABLE_Feedback = "feedback4push";
 
private static FeedbackStore mFeedbackMgr;

private FeedbackStore() {}
 
public static synchronized FeedbackStore getInstance() {
	if (mFeedbackMgr == null) {
		mFeedbackMgr = new FeedbackStore();
	}

	return mFeedbackMgr;
}
 
public final long saveFeedback(Context context, String msgid, String content) {
	long id = -1;
	try {
		PushDbHelper dbhelper = PushDbHelper.getInstance(context);
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		if (db.isOpen()) {
			ContentValues cv = new ContentValues();
			cv.put("msgid", msgid);
			cv.put("timestamp", System.currentTimeMillis());
			cv.put("content", content);
			cv.put("status", 0);
			// On a constraint conflict the existing row is replaced instead of the insert failing.
			id = db.insertWithOnConflict(TABLE_Feedback, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
	return id;
}
 
public final String loadContent(Context context, String msgid) {
	String content = null;
	try {
		PushDbHelper dbhelper = PushDbHelper.getInstance(context);
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		Cursor eventCursor = db.query(TABLE_Feedback, new String[]{"content"}, "msgid=?", new String[]{msgid}, null, null, null);
		// No match or more than one match both count as not found and give null.
		if (eventCursor.getCount() != 1) {
			eventCursor.close();
			return null;
		}
		eventCursor.moveToFirst();
		content = eventCursor.getString(eventCursor.getColumnIndex("content"));
		eventCursor.close();
	} catch (Exception e) {
		e.printStackTrace();
	}
	return content;
}

public final void updateContent(Context context, String msgid, String content) {
	try {
		PushDbHelper dbhelper = PushDbHelper.getInstance(context);
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		// Setting status 1 is what makes the record eligible for loadMarkedFeedback.
		cv.put("status", "1");
		cv.put("content", content);
		db.update(TABLE_Feedback, cv, "msgid=?", new String[]{msgid});
	} catch (Exception e) {
		e.printStackTrace();
	}
}
 
public final ArrayList<String> loadMarkedFeedback(Context context) {
	try {
		PushDbHelper dbhelper = PushDbHelper.getInstance(context);
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		SecureRandom random = new SecureRandom();
		// now and then drop entries older than two days
		if (random.nextInt(10) < 2) {
			// The cutoff is 48*60*60*1000 = 172,800,000 ms in the past; this fits in an int and is
			// compared with the millisecond timestamp stored on save.
			long deadTimestamp = System.currentTimeMillis() - 48 * 60 * 60 * 1000;
			db.delete(TABLE_Feedback, "timestamp<?", new String[]{deadTimestamp + ""});
		}
		// Results are flattened into alternating msgid and content, so two records give [id1,
		// body1, id2, body2]. The method returns null when nothing matches.
		Cursor eventCursor = db.query(TABLE_Feedback, new String[]{"msgid", "content"}, "status=?", new String[]{"1"}, null, null, null);
		if (eventCursor.getCount() > 0) {
			ArrayList<String> eventList = new ArrayList<String>();
			while (eventCursor.moveToNext()) {
				eventList.add(eventCursor.getString(eventCursor.getColumnIndex("msgid")));
				eventList.add(eventCursor.getString(eventCursor.getColumnIndex("content")));
			}
			eventCursor.close();
			return eventList;
		}
		eventCursor.close();
	} catch (Exception e) {
		e.printStackTrace();
	}
	return null;
}
 
public final int deleteFeedback(Context context, String msgId) {
	int count = -1;
	try {
		PushDbHelper dbhelper = PushDbHelper.getInstance(context);
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		// Returns the number of rows removed, or -1 if the database call threw.
		count = db.delete(TABLE_Feedback, "msgid=?", new String[]{msgId});
	} catch (Exception e) {
		e.printStackTrace();
	}
	return count;
	}
}
