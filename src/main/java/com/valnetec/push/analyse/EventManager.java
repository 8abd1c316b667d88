/*
 * Keeps at most one pending upload of queued events on the execute handler, and each
 * scheduleUpload call restarts the delay.
 */
package com.valnetec.push.analyse;

import android.os.Handler;

/** 在执行线程上安排上传，新的安排替换未执行的旧安排 */
public final class EventManager {

    private static final EventManager instance = new EventManager();

    public static EventManager getInstance() {
        return instance;
    }

    /**
     * This one instance is posted every time, so removeCallbacks finds any copy still queued.
     */
    private final Runnable uploadTask = new Runnable() {
        @Override
        public void run() {
            UploadManager.uploadPending();
        }
    };

    public void scheduleUpload(long ms) {
        Handler handler = ExecuteHandlerHolder.getHandler();
        handler.removeCallbacks(uploadTask);
        handler.postDelayed(uploadTask, ms);
    }
}
