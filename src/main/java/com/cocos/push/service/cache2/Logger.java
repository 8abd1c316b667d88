/*
 * Wraps android.util.Log under the tag CCPush. Info and error lines always reach logcat, while
 * debug lines reach it only when debug is on. Any line is copied to LogWriter's file only in debug
 * mode.
 */
package com.cocos.push.service.cache2;

import android.util.Log;

/**
 * 推送日志. 调试模式下输出调试日志, 并把日志行写入 LogWriter 的日志文件
 */
public class Logger {
    private static final String TAG = "CCPush";
    private static boolean debug = false;

    public static void setDebug(boolean enable) {
        debug = enable;
    }

    public static void logDebug(String msg) {
        if (debug) {
            Log.d(TAG, msg);
            writeFile(msg);
        }
    }

    public static void logInfo(String msg) {
        Log.i(TAG, msg);
        writeFile(msg);
    }

    public static void logRelease(String msg) {
        // Same as logDebug, so nothing is printed unless setDebug(true) was called.
        logDebug(msg);
    }

    public static void logError(String msg) {
        Log.e(TAG, msg);
        writeFile(msg);
    }

    private static void writeFile(String msg) {
        // Writing to the file is a no-op outside debug mode, even for info and error lines.
        if (!debug) {
            return;
        }
        try {
            LogWriter.getInstance().writeLog(msg);
        } catch (Exception e) {
            // Log.e is used here instead of logError, because logError would call writeFile again.
            Log.e(TAG, "write log failed " + e.getMessage());
        }
    }
}
