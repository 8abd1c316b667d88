/*
 * Rearms a single RTC alarm that broadcasts the AUTOCHECK action to this package once the stored
 * heartbeat interval plus timeout have passed, replacing any alarm set earlier.
 */
package com.cocos.push.service.cache2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.cocos.push.service.model.HeartBeatStrategy;

/**
 * 服务器每次应答后重设保活闹钟: 一个心跳周期加超时后仍无应答时, AUTOCHECK 广播检查并拉起推送服务
 */
public final class TimerHelper {

    public static void refresh(Context context) {
        if (context == null) {
            return;
        }
        HeartBeatStrategy strategy = CacheManager.readHeartBeatStrategy(context);
        Intent intent = new Intent("com.cocos.push.service.action.AUTOCHECK");
        intent.setPackage(context.getPackageName());
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling the matching PendingIntent (request code 0, same action and package) leaves
        // at most one pending alarm. RTC does not wake the device, so the alarm fires when the
        // device is next awake.
        alarmManager.cancel(sender);
        // Example: interval 240 and timeout 60 fire 300000 ms from now; 1000L keeps the product in
        // long arithmetic.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + (strategy.getInterval() + strategy.getTimeout()) * 1000L, sender);
    }
}
