/*
 * Keeps pending analytics events in a local SQLite table and hands them out in batches for upload.
 * Each row holds a millisecond timestamp, the event text and a status, where 0 means waiting and 1
 * means taken by an upload. The uploader calls loadAndMarkEvents to take up to 20 rows and set
 * them to 1. After success it calls deleteMarkedEvents; after failure it calls resetMarkedEvents
 * to put them back to 0. One singleton holds a lazily opened database, and every method catches
 * its errors and returns a default result.
 */
package com.tellerio.push.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

final class EventStore {

    private static EventStore instance = null;
    /**
     * Opened on first use by any public method. It stays null if opening fails, and then each
     * later call tries again.
     */
    private SQLiteDatabase database = null;
    /**
     * Columns by position: 0 is timestamp, 1 is content, 2 is status.
     */
    private final String columns[] = {"timestamp", "content", "status"};

    private EventStore() {}

    public synchronized static EventStore getInstance() {
        if (instance == null) {
            instance = new EventStore();
        }
        return instance;
    }

    /**
     * A failure leaves database null, so callers skip their work and return their defaults.
     */
    private void openDatabase(Context context) {
        if (database == null) {
            try {
                EventDbHelper dbHelper = new EventDbHelper(context);
                database = dbHelper.getWritableDatabase();
            } catch (Exception e) {
            }
        }
    }
 
    public long saveEvent(Context context, String content) {
        long rowId = -1;
        openDatabase(context);

        if (database != null) {
            try {
                ContentValues cv = new ContentValues();
                cv.put(columns[0], System.currentTimeMillis());
                cv.put(columns[1], content);
                cv.put(columns[2], 0);
                // Returns the new rowid, or -1 if the insert fails.
                rowId = database.insert("analytics4push", null, cv);
            } catch (Exception e) {
            }
        }
        return rowId;
    }
 
    public List<String> loadAndMarkEvents(Context context) {    
        openDatabase(context);
        List<String> eventList=null;
        if (database != null) {
            try {
                // Takes the first 20 rows whatever their status. rowid is selected by name because
                // the table declares no key column.
                String sql = "select rowid, * from analytics4push LIMIT 20";
                Cursor eventCursor = database.rawQuery(sql, null);
                if (eventCursor.getCount() > 0) {
                    eventList = new ArrayList<String>(); 
                    StringBuffer ids = new StringBuffer();
                    while (eventCursor.moveToNext()) { 
                        // Row ids are gathered as a quoted comma list; for example, rows 3 and 7
                        // give '3','7', and the trailing comma is cut off below.
                        ids.append("'" + eventCursor.getString(eventCursor.getColumnIndex("rowid")) + "'").append(",");
                        eventList.add(eventCursor.getString(eventCursor.getColumnIndex(columns[1])));
                    }
                    String idString = "";
                    if (ids.length() > 0) {
                        idString = ids.toString().substring(0, ids.length() - 1);
                    }
                    ids.setLength(0);
                    // flag the fetched rows as being uploaded
                    ContentValues cv = new ContentValues();
                    cv.put(columns[2], 1);
                    String where = "rowid in(" + idString + ")";
                    // Only rows read by this cursor are marked, so the returned list and the
                    // marked set match.
                    database.update("analytics4push", cv, where, null);
                }
                eventCursor.close();
            } catch (Exception e) { }
        }
        
        // Null, not an empty list, when the table is empty or an error occurs.
        return eventList;
    }
    
    public void resetMarkedEvents(Context context) {
        openDatabase(context);
        if (database != null) {
            try {
                ContentValues cv = new ContentValues();
                cv.put(columns[2], 0);
                database.update("analytics4push", cv, "status=1", null);
            } catch (Exception e) { }
         }
     }
    
    /**
     * Removes every row with status 1 and returns how many were removed, or 0 on error.
     */
    public int deleteMarkedEvents(Context context, boolean delete) {    
        int row = 0;
        openDatabase(context);
        if (database != null) {
            try {
                row = database.delete("analytics4push", "status=?", new String[]{"1"});
            } catch (Exception e) { }
        }
        return row;
    }
    
    final class EventDbHelper extends SQLiteOpenHelper {
        public EventDbHelper(Context context) {
            // Schema version 2; opening a version-1 database runs onUpgrade.
            super(context, "analytics4push", null, 2);
        }
        @Override
        public void onCreate(SQLiteDatabase db) {
            String sql = "CREATE TABLE analytics4push(timestamp TEXT NOT NULL, content TEXT, status INTEGER);";
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // version 1 keyed the table by timestamp: rebuild it without that key, keeping its rows
            db.execSQL("ALTER TABLE analytics4push RENAME TO analytics4push_v1");
            onCreate(db);
            // Copies rows by column position, so the new table must keep the old column order.
            db.execSQL("INSERT INTO analytics4push SELECT * FROM analytics4push_v1");
            db.execSQL("DROP TABLE analytics4push_v1");
        }

    }
}
