/*
 * Runs every posted MessageTask on one lazily started background thread, in post order, by passing
 * its what and obj to CCPushService.handleTask. arg1 and arg2 travel in the Message but are not
 * passed on.
 */
package com.cocos.push.service;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 * 推送服务的事件线程: 任务按投递顺序在同一个后台线程上由 CCPushService 处理
 */
public final class EventBus {
    private static Handler handler = null;

    /**
     * Synchronized so that concurrent first posts start only one thread.
     */
    private static synchronized Handler getHandler() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("CCPushEventBus");
            thread.start();
            handler = new Handler(thread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    CCPushService.handleTask(msg.what, msg.obj);
                }
            };
        }
        return handler;
    }

    public static void post(MessageTask task) {
        getHandler().obtainMessage(task.what, task.arg1, task.arg2, task.obj).sendToTarget();
    }
}
