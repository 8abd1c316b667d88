/*
 * Runs on the execute thread: a failed event is saved into a high-priority cache file, and the
 * next upload is pushed out by the retry interval in seconds, so 5 gives 5000 ms. Other messages
 * are ignored.
 */
package com.valnetec.push.analyse;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** 执行线程的 Handler：what = 2 为上传失败待重试的事件 */
public final class ExecuteHandler extends Handler {

    public ExecuteHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 2 && msg.obj instanceof AnalyseEvent) {
            EventTask.saveToCache((AnalyseEvent) msg.obj, true);
            // 替换 queueFile 安排的立即上传，间隔后再试
            EventManager.getInstance().scheduleUpload(AnalyseConfig.getRetryInterval() * 1000L);
        }
    }
}
