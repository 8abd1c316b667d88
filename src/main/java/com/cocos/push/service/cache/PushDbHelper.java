/*
 * Builds and hands out one SQLiteOpenHelper for the push cache database at
 * joyCache/push/cocosPush.db under the cache root, and creates its two tables on first open.
 * getInstance recomputes the path on every call. It must assign dbPath before constructing the
 * helper, because the constructor passes that static to the superclass. release closes the
 * database and drops the instance, so the next getInstance builds a new helper.
 */
package com.cocos.push.service.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cocos.push.service.cache2.CacheManager;
import com.cocos.push.service.cache2.Logger;

import java.io.File;

public final class PushDbHelper extends SQLiteOpenHelper {

    /**
     * Raising this runs onUpgrade, which is empty and changes no schema.
     */
    private static final int DB_VERSION = 1;

    public static final String APP_MSG_CACHE_TABLE = "app_msg_cache";
    public static final String FEEDBACK_CACHE_TABLE = "feedback4push";
    private static String dbPath;

    private static volatile PushDbHelper instance;

    private PushDbHelper(Context context) {
        super(context, dbPath, null, DB_VERSION);
    }

    public static synchronized PushDbHelper getInstance(Context context) {
        dbPath = new StringBuilder().append(CacheManager.getCacheRootPath(context)).append("/joyCache/push/cocosPush.db").toString();
        // If the file was removed while a helper is cached, it is closed and a new helper is built,
        // so the next open recreates the file and runs onCreate.
        if (instance != null) {
            File file = new File(dbPath);
            if (!file.exists()) {
                Logger.logRelease("database has deleted, so recreate database file");
                instance.close();
                instance = null;
            }
        }
        if (instance == null) {
            instance = new PushDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Runs only when the database file is first created. app_msg_cache backs AppMsgCacheDao.
     * feedback4push keys its rows on msgid, so a second row with the same msgid is rejected by the
     * primary key.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // create message cache table and feedback table
        String sql = "CREATE TABLE " + APP_MSG_CACHE_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, pkg TEXT, app_id TEXT, msg_id TEXT, app_msg TEXT); ";
        db.execSQL(sql);
        String createSQL = "CREATE TABLE " + FEEDBACK_CACHE_TABLE
                + "(msgid TEXT PRIMARY KEY NOT NULL, timestamp LONG, content TEXT, status INTEGER);";
        db.execSQL(createSQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
    }

    /**
     * getWritableDatabase opens the database if it is not already open, so release may open it
     * only to close it. A failure is printed, and the instance is cleared either way.
     */
    public static void release() {
        if (instance != null) {
            try {
                SQLiteDatabase db = instance.getWritableDatabase();
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            instance = null;
        }
    }
}
