package com.cocos.push.client;

import android.content.Context;

import com.cocos.push.api.PushSdk;

import java.util.List;

public final class PushClient {

    private static PushSdk sdk = null;

    private static synchronized PushSdk getSdk() {
        if (null == sdk) {
            sdk = new PushSdkImpl();
        }
        return sdk;
    }

    public static void setPushEnabled(Context context, boolean enabled) {
        getSdk().setPushEnabled(context, enabled);
    }

    public static void bindAccount(Context context, String alias, String tags, boolean forceOverride) {
        getSdk().bindAccount(context, alias, tags, forceOverride);
    }

    public static void start(Context context) {
        getSdk().start(context);
    }

    public static void stop(Context context) {
        getSdk().stop(context);
    }

    public static void addTags(Context context, List<String> tags) {
        getSdk().addTags(context, tags);
    }

    public static void removeTags(Context context, List<String> tags) {
        getSdk().removeTags(context, tags);
    }

    public static void setAlias(Context context, String alias) {
        getSdk().setAlias(context, alias);
    }

    public static void reset(Context context) {
        getSdk().reset(context);
    }

    public static int scheduleNotify(Context context, boolean isLocalTimer, long nDelaySec, String msgTitle, String msgText, String msgParam) {
        return getSdk().scheduleNotify(context, isLocalTimer, nDelaySec, msgTitle, msgText, msgParam);
    }

    public static int showNotification(Context context, long nDelaySec, String msgTitle, String msgText, String msgParam) {
        return getSdk().showNotification(context, nDelaySec, msgTitle, msgText, msgParam);
    }

    public static int getStatus(Context context) {
        return getSdk().getStatus(context);
    }

    public static int scheduleTimer(Context context, int nSrcH, int nSrcM, int nDstH, int nDstM) {
        return getSdk().scheduleTimer(context, nSrcH, nSrcM, nDstH, nDstM);
    }

    public static int getVersionCode(Context context) {
        return getSdk().getVersionCode(context);
    }

    public static String getVersion() {
        return "1.2.1";
    }

    public static int reportEvent(Context context, String strOpenId, String strCategory, String strAction, String strLabel) {
        return getSdk().reportEvent(context, strOpenId, strCategory, strAction, strLabel);
    }
}
