/*
 * Stores push messages per app package in the app_msg_cache SQLite table, and reads, checks and
 * deletes them. Each public method first gets a database from the shared PushDbHelper singleton
 * through openReadableDatabase or openWritableDatabase. Those two turn any open failure into null,
 * which each method maps to a failure value instead of throwing. Rows are keyed by the
 * autoincrement _id, which getAppMsgList reads into AppMsg.id and deleteAppMsgs uses as the delete
 * key. Errors during a query or write are printed and swallowed.
 */
package com.cocos.push.service.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cocos.push.service.cache2.Logger;
import com.cocos.push.service.model.AppMsg;

import java.util.ArrayList;
import java.util.List;

public final class AppMsgCacheDao{

	private static AppMsgCacheDao instance = null;

	public static synchronized AppMsgCacheDao getInstance() {
		if (instance == null) {
			instance = new AppMsgCacheDao();
		}
		return instance;
	}

	private AppMsgCacheDao() {
	}

	/**
	 * Returns null when the helper cannot open the database; the exception is logged, not
	 * rethrown, and callers treat null as unavailable.
	 */
	private SQLiteDatabase openReadableDatabase(Context context) {
		SQLiteDatabase db = null;
		try {
			db = PushDbHelper.getInstance(context).getReadableDatabase();
		} catch (Exception e) {
			Logger.logRelease("CCAppMsgCahceDao. getReadableDatase exception.");
		}
		return db;
	}

	private SQLiteDatabase openWritableDatabase(Context context) {
		SQLiteDatabase db = null;
		try {
			db = PushDbHelper.getInstance(context).getWritableDatabase();
		} catch (Exception e) {
			Logger.logRelease("CCAppMsgCahceDao. getWritableDatabase exception.");
		}
		return db;
	}

	/**
	 * @param pkg 包名
	 * @return 该包名下缓存的消息列表，按_id升序；数据库不可用时返回null
	 */
	public ArrayList<AppMsg> getAppMsgList(Context cxt, String pkg) {

		SQLiteDatabase db = openReadableDatabase(cxt);
		if (db == null) {
			return null;
		}

		Cursor cursor = null;
		// Errors are caught below, so the caller gets the rows added before the failure, often an
		// empty list, rather than an exception. For example, rows with _id 7 and 3 for one pkg
		// come back as [3, 7].
		ArrayList<AppMsg> appMsgs = new ArrayList<AppMsg>();
		try {
			if (db.isOpen()) {
				String sql = "select * from " + PushDbHelper.APP_MSG_CACHE_TABLE + " where "
						+ "pkg" + "=? order by _id asc";
				cursor = db.rawQuery(sql, new String[] { pkg });
				if (cursor != null && cursor.getCount() > 0) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						AppMsg appMsg = new AppMsg();
						appMsg.setId(cursor.getInt(cursor.getColumnIndex("_id")));
						appMsg.setPkg(cursor.getString(cursor.getColumnIndex("pkg")));
						appMsg.setAppId(cursor.getString(cursor.getColumnIndex("app_id")));
						appMsg.setMsgId(cursor.getString(cursor.getColumnIndex("msg_id")));
						appMsg.setAppMsg(cursor.getString(cursor.getColumnIndex("app_msg")));

						appMsgs.add(appMsg);

						cursor.moveToNext();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (cursor != null) {
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return appMsgs;
	}

	/**
	 * True when at least one row has this msg_id. False when none match, the database cannot be
	 * opened, or the query fails. The finally block closes the cursor even on the early true
	 * return.
	 */
	public boolean existsMsgId(Context cxt, String msgId) {
		SQLiteDatabase db = openReadableDatabase(cxt);
		if (db == null) {
			return false;
		}
		Cursor cursor = null;
		try {
			if (db.isOpen()) {
				String sql = "select * from " + PushDbHelper.APP_MSG_CACHE_TABLE + " where "
						+ "msg_id" + "=? order by _id desc";
				cursor = db.rawQuery(sql, new String[] { msgId });
				if (cursor != null && cursor.getCount() > 0) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (cursor != null) {
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Deletes each listed message by its _id inside one transaction. setTransactionSuccessful is
	 * reached only if every delete runs, so any exception, including one from a null list, makes
	 * endTransaction roll back all of them and the method returns false. Null entries are skipped,
	 * and an empty list returns true.
	 */
	public boolean deleteAppMsgs(Context cxt, List<AppMsg> appMsgList) {
		SQLiteDatabase db = openWritableDatabase(cxt);
		if (db == null) {
			return false;
		}
	    try {
	        if (db.isOpen()) {
	        	db.beginTransaction();
	        	for (int i = 0; i < appMsgList.size(); i++) {
					AppMsg appMsg = appMsgList.get(i);
					if (appMsg != null) {
			        	db.delete(PushDbHelper.APP_MSG_CACHE_TABLE, "_id=?", new String[]{String.valueOf(appMsg.getId())});
					}
	        	}
	        	db.setTransactionSuccessful();
	        	return true;
	        }
	    } catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db.isOpen()) {
				db.endTransaction();
			}
		}
	    return false;
	}

	/**
	 * Writes pkg, app_id, msg_id and app_msg but not the AppMsg id, so the table's autoincrement
	 * assigns _id. A null appMsg throws inside the try and yields false. True means the insert was
	 * issued on an open database.
	 */
	public boolean saveAppMsg(Context cxt, AppMsg appMsg) {

		SQLiteDatabase db = openWritableDatabase(cxt);

		if (db == null) {
			return false;
		}

		try {

			ContentValues cv = new ContentValues();
			cv.put("pkg", appMsg.getPkg());
			cv.put("app_id", appMsg.getAppId());
			cv.put("msg_id", appMsg.getMsgId());
			cv.put("app_msg", appMsg.getAppMsg());

			if (db.isOpen()) {
				db.insert(PushDbHelper.APP_MSG_CACHE_TABLE, null, cv);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
}
