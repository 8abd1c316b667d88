/*
 * Keeps static analytics state: the init guard, a session id and lazily built reporters. It also
 * reads analytics settings from the analyse section of SettingManager. init must run before
 * anything needs AppInfo or server settings; it records app info, creates the setting store and
 * asks it to load settings from the server. Each settings getter falls back to a fixed default
 * when SettingManager has no instance.
 */
package com.valnetec.push.analyse;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.valnetec.push.analyse.report.Reporter;
import com.valnetec.push.analyse.report.Settings;
import com.valnetec.push.android.http.CCLog;

/** 统计配置: 初始化、上报器，及取自 SettingManager 的 "analyse" 段的设置 (无配置时用默认值) */
public final class AnalyseConfig {

    private static final String SECTION = "analyse";

    // 秒
    public static int getRetryInterval() {
        Settings s = SettingManager.getInstance();
        // Seconds; 60 both when no setting store exists and when the key is missing.
        return s == null ? 60 : s.getInt(SECTION, "retry_interval", 60);
    }

    public static boolean isDisabled() {
        Settings s = SettingManager.getInstance();
        // Without a setting store analytics stays enabled; isWifiOnly likewise defaults to false.
        return s != null && s.getBoolean(SECTION, "disabled", false);
    }

    public static boolean isWifiOnly() {
        Settings s = SettingManager.getInstance();
        return s != null && s.getBoolean(SECTION, "wifi_only", false);
    }

    public static String getUploadUrl() {
        String url = "http://settings.example/as/e";
        Settings s = SettingManager.getInstance();
        // Without a setting store or an upload_url key, the built-in address is used.
        return s == null ? url : s.getString(SECTION, "upload_url", url);
    }

    private static String sessionId = "";

    public static String getSessionId() {
        return AnalyseConfig.sessionId;
    }

    private static boolean initialized = false;

    public static void init(Context ctx, String appId, String channel) {
        // A second call only logs and returns, so a later appId or channel is ignored.
        if (AnalyseConfig.initialized) {
            CCLog.e("Coco Analyse alread init");
            return;
        }
        AppInfo.init(ctx, appId, channel);
        // SettingManager.init must come before getInstance on the next line. initialized is set
        // last, so an exception in any of these calls leaves init open to be retried.
        SettingManager.init("analyse");
        SettingManager.getInstance().loadSettingFromServer(); // 从服务器拉取配置
        AnalyseConfig.initialized = true;
    }

    private static Reporter eventReporter = null;

    public static Reporter getEventReporter() {
        // Built on first call and reused afterwards; getCocoReporter follows the same pattern.
        if (AnalyseConfig.eventReporter == null) {
            AnalyseConfig.eventReporter = new EventReporter();
        }
        return AnalyseConfig.eventReporter;
    }

    private static Reporter cocoReporter = null;

    public static Reporter getCocoReporter() {
        if (AnalyseConfig.cocoReporter == null) {
            AnalyseConfig.cocoReporter = new CocoReporter();
        }
        return AnalyseConfig.cocoReporter;
    }

    /**
     * Returns the manifest meta-data value for key as text, so an integer 5 becomes "5". A missing
     * package, meta-data block or key all give an empty string.
     */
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
