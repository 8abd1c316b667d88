/*
 * Decides whether the current local time falls inside an app's quiet period stored by
 * CacheManager. It does this by turning both times into minutes of the day. An app with no stored
 * period is never quiet.
 */
package com.cocos.push.service.cache2;

import android.content.Context;

import com.cocos.push.service.model.QuietTime;

import java.util.Calendar;

/**
 * 应用的静默时间段: 时间段内的通知不响铃不振动
 */
public final class QuietHoursManager {
    private static QuietHoursManager instance = null;
    private Context context;

    private QuietHoursManager(Context context) {
        this.context = context;
    }

    public static synchronized QuietHoursManager getInstance(Context context) {
        if (instance == null) {
            instance = new QuietHoursManager(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isInSilentPeriod(String pkg) {
        QuietTime quietTime = CacheManager.readOneSilentTime(context, pkg);
        if (quietTime == null) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        return isInPeriod(quietTime, now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE));
    }

    /** 开始时间含, 结束时间不含; 开始晚于结束时时间段跨过午夜 */
    static boolean isInPeriod(QuietTime quietTime, int minuteOfDay) {
        // Example: 22:30 to 07:00 gives start 1350 and end 420. Because start is greater than end,
        // 23:00 (1380) and 06:59 (419) are inside, and 07:00 (420) is not.
        int start = quietTime.getStartHour() * 60 + quietTime.getStartMinute();
        int end = quietTime.getEndHour() * 60 + quietTime.getEndMinute();
        // Equal start and end take this branch and match no minute, so such a period is empty.
        if (start <= end) {
            return minuteOfDay >= start && minuteOfDay < end;
        }
        return minuteOfDay >= start || minuteOfDay < end;
    }
}
