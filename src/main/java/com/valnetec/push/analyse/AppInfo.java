/*
 * Static store of the app id, channel, version name and application Context that
 * AnalyseConfig.init fills in. getCommonJson turns them into the fields shared by reports. Before
 * init the strings are empty and the context is null.
 */
package com.valnetec.push.analyse;

import android.content.Context;

import com.cocos.push.service.CCPushUtils;

import org.json.JSONException;
import org.json.JSONObject;

/** 应用信息 */
public final class AppInfo {

    private static Context context = null;
    private static String appId = "";
    private static String channel = "";
    private static String versionName = "";

    public static void init(Context ctx, String id, String ch) {
        Context app = ctx.getApplicationContext();
        // Falls back to the given context when getApplicationContext returns null, so context is
        // non-null after init whenever ctx was.
        AppInfo.context = app != null ? app : ctx;
        AppInfo.appId = id;
        AppInfo.channel = ch;
        // The version name is read from ctx once at init and not refreshed later.
        AppInfo.versionName = CCPushUtils.getVersionName(ctx);
    }

    public static Context getContext() {
        return AppInfo.context;
    }

    public static String getAppId() {
        return AppInfo.appId;
    }

    public static String getVersionName() {
        return AppInfo.versionName;
    }

    public static String getChannel() {
        return AppInfo.channel;
    }

    public static JSONObject getCommonJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("appid", AppInfo.appId);
        json.put("version", AppInfo.versionName);
        json.put("channel", AppInfo.channel);
        // Before init the package is written as an empty string instead of throwing.
        json.put("package", context == null ? "" : context.getPackageName());
        return json;
    }
}
