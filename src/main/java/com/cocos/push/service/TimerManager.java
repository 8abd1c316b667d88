/*
 * Process-wide scheduler that keeps one TimerTask per timer code and arms a timer for it.
 * setTaskAlarm builds a fresh task that inherits the old task's step, stores it in place of the
 * old one, asks it for the next delay and arms the timer. Because getDelay advances the step on
 * every call, repeated setTaskAlarm calls for one code walk through a back-off table. Code 2 uses
 * an AlarmManager broadcast; every other code uses a delayed TimerHandler message whose what is
 * code + 100. rescheduleTask runs a task's onTrigger and re-arms only if it returns true, and
 * cancelAlarm removes all timers and tasks.
 */
package com.cocos.push.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.cocos.push.service.cache2.CacheManager;
import com.cocos.push.service.cache2.Logger;
import com.cocos.push.service.cache2.NetworkStateManager;
import com.cocos.push.service.model.HeartBeatStrategy;
import com.cocos.push.service.http.AppUploader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

/**
 * 定时任务管理类
 */
public final class TimerManager {
    /**
     * Created with the first context passed to getInstance; contexts from later calls are ignored.
     */
    private static TimerManager instance;
    private Context context;
    /**
     * Guarded by the synchronized instance methods; holds at most one task per code.
     */
    private ArrayList<TimerTask> tasks; /** task list */

    /**
     * private constructor
     *
     * @param context: app context
     */
    private TimerManager(Context context) {
        tasks = new ArrayList<TimerTask>();
        this.context = context;
    }

    /**
     * get TimerManager Instance
     *
     * @param context app context
     * @return TimerManager instance
     */
    public synchronized static TimerManager getInstance(Context context) {
        if (instance == null) {
            instance = new TimerManager(context);
        }
        return instance;
    }

    /**
     * 开启计时器
     *
     * @param context   context
     * @param timerCode timer code
     * @param delay delay in milliseconds
     */
    private static void startAlarm(Context context, int timerCode, long delay) {
        Logger.logRelease("CCTimerManage.startAlarm() ThreadName=" + Thread.currentThread().getName()
                + ", timerCode=" + timerCode + ", time " + delay);
        // Any pending handler message for this code is removed first, so only one timer stays
        // armed per code.
        TimerHandler.getInstance().removeMessages(timerCode + 100);
        if (timerCode == 2) {
            // 心跳任务使用系统闹钟
            int alarmCode = timerCode + 100;
            if (context == null) {
                Logger.logRelease("CCAlarmManager.createAnAlarmMessage: context is null. timerCode=" + alarmCode);
                return;
            }
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent sender = heartbeatAlarm(context, alarmCode);
            alarmManager.cancel(sender);
            // An RTC alarm fires at wall-clock now plus delay and does not wake a sleeping device.
            alarmManager.set(AlarmManager.RTC, Calendar.getInstance().getTimeInMillis() + delay, sender);
        } else {
            // Example: ConnectTask arms message 101 after its delay.
            TimerHandler.getInstance().sendEmptyMessageDelayed(timerCode + 100, delay);
        }
    }

    /** 心跳任务的系统闹钟, 设置和取消时用同一个 */
    private static PendingIntent heartbeatAlarm(Context context, int alarmCode) {
        Intent intent = new Intent("com.cocos.push.service.action.UPDATE");
        intent.putExtra("timerCode", alarmCode);
        // FLAG_UPDATE_CURRENT reuses the existing PendingIntent for this request code and
        // refreshes its extras.
        return PendingIntent.getBroadcast(context, alarmCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * 设置指定Task的计时器
     *
     * @param timerCode timer code
     */
    public synchronized void setTaskAlarm(int timerCode) {
        // Code -1 means no task and is ignored.
        if (timerCode == -1) {
            return;
        }

        TimerTask orgTask = null;
        if (tasks != null) {
            for (TimerTask task : tasks) {
                if (task.getCode() == timerCode) {
                    orgTask = task;
                    Logger.logRelease("CCTimerManage.setTaskAlarm() remove task:find timerCode:" + timerCode);
                    break;
                }
            }
        }

        TimerTask modTask = null;
        // The step carries over from the existing task of this code, so back-off continues; a code
        // seen for the first time starts at 0.
        int step = 0;
        if (orgTask != null) {
            step = orgTask.getStep();
        }
        switch (timerCode) {
            case 0:
                modTask = new AppListUploadTask(context, step);
                break;

            case 1:
                modTask = new ConnectTask(context, step);
                break;

            case 2:
                modTask = new HeartbeatTask(context, step);
                break;

            case 3:
                modTask = new AppRegisterTask(context, step);
                break;

            case 4:
                modTask = new RetryTask(context, step);
                break;

            default:
                break;
        }

        // An unknown code leaves modTask null, so nothing is stored or armed.
        if (modTask == null || tasks == null || tasks.contains(modTask)) {
            Logger.logRelease("CCTimerManage.setTaskAlarm() task is null : " + (modTask == null) + ", mTasks is null : "
                    + (tasks == null) + ", mTasks.contains(task) is " + (tasks != null && tasks.contains(modTask)));
            return;
        }

        try {
            // The new task is added before the old one is removed, which keeps one entry per code.
            tasks.add(modTask);
            if (orgTask != null) {
                tasks.remove(orgTask);
                Logger.logRelease("CCTimerManage.setTaskAlarm() remove task timerCode:" + timerCode);
            }
            Logger.logRelease("CCTimerManage.setTaskAlarm() add task timerCode:" + timerCode);
            //重新设置计时器
            long delay = modTask.getDelay();
            // Only a non-positive delay, possible for HeartbeatTask, skips arming; the task still
            // stays in the list.
            if (delay <= 0) {
                return;
            }
            startAlarm(context, modTask.getCode(), delay);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 取消计时器
     */
    public synchronized void cancelAlarm() {
        // Handler messages are removed for every code and the system alarm only for the heartbeat;
        // clearing the list makes later setTaskAlarm calls start all steps at 0.
        if (tasks != null) {
            for (TimerTask task : tasks) {
                if (task != null) {
                    int timerCode = task.getCode();
                    Logger.logRelease("CCTimerManage.cancelAlarm() timerCode=" + timerCode);

                    // 移除handler
                    TimerHandler.getInstance().removeMessages(timerCode + 100);
                    if (timerCode == 2) {
                        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        alarmManager.cancel(heartbeatAlarm(context, timerCode + 100));
                    }
                }
            }
            tasks.clear();
        }
    }

    /**
     * 重新设置指定ID的任务的计时器
     *
     * @param timerCode code
     */
    public synchronized void rescheduleTask(int timerCode) {
        if (timerCode == -1) {
            return;
        }

        // Only the first matching task runs; if onTrigger returns false it is not re-armed until
        // setTaskAlarm is called again.
        for (TimerTask task : tasks) {
            if (task.getCode() == timerCode) {
                if (task.onTrigger()) {
                    long nextDelay = task.getDelay();
                    if (nextDelay > 0) {
                        startAlarm(context, task.getCode(), nextDelay);
                    }
                }
                break;
            }
        }
    }

    /**
     * 发送应用注册
     */
    public final class AppRegisterTask implements TimerTask {
        private Context context;
        private int step = 0;

        /**
         * step is the previous stage, given by setTaskAlarm so the back-off does not restart.
         */
        public AppRegisterTask(Context ctx, int step) {
            this.step = step;
            this.context = ctx;
        }

        @Override
        public int getCode() {
            return 3;
        }

        @Override
        public boolean onTrigger() {
            // Sends one registration and returns false, so each later attempt needs another
            // setTaskAlarm.
            CCPushUtils.sendAppRegister(context);
            return false;
        }

        @Override
        public int getStep() {
            return step;
        }

        @Override
        public long getDelay() {
            // Stages go 0, 1, 3, 5, 10 and then stay at 30, giving delays of 1 s, 3 s, 5 s, 10 s
            // and 30 s thereafter.
            if (step == 0) {
                step = 1;
            } else if (step == 1) {
                step = 3;
            } else if (step == 3) {
                step = 5;
            } else if (step == 5) {
                step = 10;
            } else {
                step = 30;
            }
            return step * 1000;
        }
    }

    /**
     * 上传应用信息
     */
    public final class AppListUploadTask implements TimerTask {
        private Context context;
        private int step = 0;

        public AppListUploadTask(Context ctx, int step) {
            this.step = step;
            this.context = ctx;
        }

        @Override
        public int getCode() {
            return 0;
        }

        @Override
        public boolean onTrigger() {
            // Uploads once per firing; false means rescheduleTask does not re-arm it.
            AppUploader.getInstance(context).uploadApps();
            return false;
        }

        @Override
        public int getStep() {
            return step;
        }

        @Override
        public long getDelay() {
            // Stages go 1, 3, 30, 60 and then stay at 300 seconds.
            if (step == 0) {
                step = 1;
            } else if (step == 1) {
                step = 3;
            } else if (step == 3) {
                step = 30;
            } else if (step == 30) {
                step = 60;
            } else {
                step = 300;
            }
            return step * 1000;
        }
    }

    /**
     * 建立连接
     */
    public final class ConnectTask implements TimerTask {
        private int step = 0;

        public ConnectTask(Context ctx, int step) {
            this.step = step;
        }

        @Override
        public int getCode() {
            return 1;
        }

        @Override
        public boolean onTrigger() {
            // 有网络时开始建立连接
            String networkType = NetworkStateManager.getInstance().getNetworkType();
            // The connect request is posted as MessageTask code 0 only when some network is
            // available; otherwise the firing does nothing.
            if (networkType != "none") {
                Logger.logDebug("cocos push start connect");
                EventBus.post(new MessageTask(0));
            }
            return false;
        }

        @Override
        public int getStep() {
            return step;
        }

        @Override
        public long getDelay() {
            if (step == 0) {
                // The first delay is random from 1 to 5 s, since nextInt(5) yields 0 to 4, and any
                // of those steps leads next to 10.
                step = 1 + (new Random()).nextInt(5);
            } else if (step > 0 && step <= 5) {
                // Later stages are 10, 15 and 20 s, then 30 s from then on.
                step = 10;
            } else if (step == 10) {
                step = 15;
            } else if (step == 15) {
                step = 20;
            } else {
                step = 30;
            }
            return step * 1000;
        }
    }

    /**
     * 发送后台心跳
     */
    public final class RetryTask implements TimerTask {
        private int step = 0;


        public RetryTask(Context ctx, int step) {
            this.step = step;
        }

        @Override
        public int getCode() {
            return 4;
        }

        @Override
        public boolean onTrigger() {
            // 发送后台心跳包
            CCPushUtils.sendHeartbeat();
            return false;
        }

        @Override
        public int getStep() {
            return step;
        }

        @Override
        public long getDelay() {
            if (step == 0) {
                // As with ConnectTask, the first delay is 1 to 5 s at random, then 10, 20 and 30
                // s, then 60 s from then on.
                step = 1 + (new Random()).nextInt(5);
            } else if (step > 0 && step <= 5) {
                step = 10;
            } else if (step == 10) {
                step = 20;
            } else if (step == 20) {
                step = 30;
            } else {
                step = 60;
            }
            return step * 1000;
        }
    }

    /**
     * Heartbeat 定时发送心跳包检测
     */
    public final class HeartbeatTask implements TimerTask {
        private Context context;
        private int step = 0;

        public HeartbeatTask(Context ctx, int step) {
            this.step = step;
            this.context = ctx;
        }

        @Override
        public int getCode() {
            return 2;
        }

        @Override
        public boolean onTrigger() {
            Logger.logDebug("send heart beat request.");
            // A 1002 packet with no body is posted as MessageTask code 7 only when the connection
            // is up and init has finished, but true is returned anyway so the timer keeps running.
            if (CCExecute.connected && CCExecute.initDone) {
                PushPackage pack = new PushPackage(1002, null);
                EventBus.post(new MessageTask(7, 0, 0, pack));
            }
            return true;
        }

        @Override
        public int getStep() {
            return step;
        }

        @Override
        public long getDelay() {
            // The interval is read from the cache on every call and multiplied by 1000 to get
            // milliseconds; step plays no part in this delay.
            HeartBeatStrategy strategy = CacheManager.readHeartBeatStrategy(context);
            return strategy.getInterval() * 1000;
        }
    }

    /**
     * 定时任务接口
     */
    public interface TimerTask {
        /**
         * get task code
         *
         * @return return task code
         */
        int getCode();

        /**
         * get task step
         *
         * @return return task step
         */
        int getStep();

        /**
         * get next time delay (milliseconds)
         *
         * @return delay; no alarm is set if it is not positive
         */
        long getDelay();

        /**
         * true 表示继续检测
         *
         * @return return true if need loop check
         */
        boolean onTrigger();
    }
}
