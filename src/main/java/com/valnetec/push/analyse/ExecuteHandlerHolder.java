/*
 * Lazily creates one ExecuteHandler bound to a HandlerThread started at class load. getHandler is
 * synchronized, so concurrent first calls share one handler.
 */
package com.valnetec.push.analyse;

import android.os.Handler;
import android.os.HandlerThread;

public final class ExecuteHandlerHolder {

    private static final HandlerThread executeThread = new HandlerThread(
            "ExecuteThread");

    static {
        executeThread.start();
    }

    private static Handler handler;

    public static synchronized Handler getHandler() {
        if (handler == null) {
            handler = new ExecuteHandler(executeThread.getLooper());
        }
        return handler;
    }

}
