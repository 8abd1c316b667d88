package com.valnetec.push.analyse;

import com.valnetec.push.analyse.report.Settings2;

/** 统计配置，取自 SettingManager 的 "analyse" 段，无配置时用默认值 */
public final class AnalyseConfig {

    private static final String SECTION = "analyse";

    // 秒
    public static int getRetryInterval() {
        Settings2 s = SettingManager.getInstance();
        return s == null ? 60 : s.getInt(SECTION, "retry_interval", 60);
    }

    public static boolean isDisabled() {
        Settings2 s = SettingManager.getInstance();
        return s != null && s.getBoolean(SECTION, "disabled", false);
    }

    public static boolean isWifiOnly() {
        Settings2 s = SettingManager.getInstance();
        return s != null && s.getBoolean(SECTION, "wifi_only", false);
    }

    public static String getUploadUrl() {
        String url = "http://settings.example/as/e";
        Settings2 s = SettingManager.getInstance();
        return s == null ? url : s.getString(SECTION, "upload_url", url);
    }
}
