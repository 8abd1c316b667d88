/*
 * A singleton Handler bound to the main looper; each message whose what is a timer code plus 100
 * makes TimerManager reschedule the task for that code.
 */
package com.cocos.push.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 主线程上的定时器: 消息 timerCode + 100 触发 TimerManager 中对应的任务
 */
public final class TimerHandler extends Handler {
    private static TimerHandler instance = null;

    private TimerHandler() {
        super(Looper.getMainLooper());
    }

    public static synchronized TimerHandler getInstance() {
        if (instance == null) {
            instance = new TimerHandler();
        }
        return instance;
    }

    @Override
    public void handleMessage(Message msg) {
        if (CCPushService.appContext != null) {
            // Subtracting 100 recovers the timer code, so what 105 reschedules task 5; a message
            // that arrives before CCPushService.appContext is set is dropped.
            TimerManager.getInstance(CCPushService.appContext).rescheduleTask(msg.what - 100);
        }
    }
}
