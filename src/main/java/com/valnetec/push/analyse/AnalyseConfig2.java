package com.valnetec.push.analyse;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.valnetec.push.analyse.report.Reporter;

public final class AnalyseConfig2 {

    private static String sessionId = "";

    public static String getSessionId() {
        return AnalyseConfig2.sessionId;
    }

    private static boolean initialized = false;

    public static void init(Context ctx, String appId, String channel) {
        if (AnalyseConfig2.initialized) {
            CCLog.e("Coco Analyse alread init");
            return;
        }
        AppInfo.init(ctx, appId, channel);
        SettingManager.init("analyse");
        SettingManager.getInstance().clear(); // 从服务器拉取配置
        AnalyseConfig2.initialized = true;
    }

    private static Reporter eventReporter = null;

    public static Reporter getEventReporter() {
        if (AnalyseConfig2.eventReporter == null) {
            AnalyseConfig2.eventReporter = new EventReporter2();
        }
        return AnalyseConfig2.eventReporter;
    }

    private static Reporter cocoReporter = null;

    public static Reporter getCocoReporter() {
        if (AnalyseConfig2.cocoReporter == null) {
            AnalyseConfig2.cocoReporter = new EventReporter();
        }
        return AnalyseConfig2.cocoReporter;
    }

    public static String getMetaData(Context context, String key) {
        Object value = null;
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = packageManager.getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo != null && applicationInfo.metaData != null) {
                value = applicationInfo.metaData.get(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
        if (value == null) {
            return "";
        }
        return value.toString();
    }

}
