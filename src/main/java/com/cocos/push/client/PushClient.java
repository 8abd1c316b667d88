/*
 * A static facade over PushSdk: each call forwards to one shared PushSdkImpl and returns its
 * result unchanged, so callers never handle the implementation. The instance is created on first
 * use inside the synchronized getSdk and kept in a static field, so all later calls reach the same
 * object. getVersion is the only method that answers without it, returning a fixed string.
 */
package com.cocos.push.client;

import android.content.Context;

import com.cocos.push.api.PushSdk;

import java.util.List;

public final class PushClient {

    /**
     * Stays null until the first SDK call; only getSdk assigns it.
     */
    private static PushSdk sdk = null;

    /**
     * Synchronized so two threads making their first call together cannot both see null and build
     * two instances; every later call still takes the lock.
     */
    private static synchronized PushSdk getSdk() {
        if (null == sdk) {
            sdk = new PushSdkImpl();
        }
        return sdk;
    }

    public static void setPushEnabled(Context context, boolean enabled) {
        getSdk().setPushEnabled(context, enabled);
    }

    public static void bindAccount(Context context, String tag, String alias, boolean enableInBackground) {
        getSdk().bindAccount(context, tag, alias, enableInBackground);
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

    public static void delAccount(Context context) {
        getSdk().delAccount(context);
    }

    public static int scheduleNotify(Context context, boolean showImmediately, long millis, String ticker, String title, String text) {
        return getSdk().scheduleNotify(context, showImmediately, millis, ticker, title, text);
    }

    public static int cancelLocalTimer(Context context, long id, String ticker, String title, String text) {
        return getSdk().cancelLocalTimer(context, id, ticker, title, text);
    }

    public static int cancelAllLocalTimer(Context context) {
        return getSdk().cancelAllLocalTimer(context);
    }

    public static int setSilentTime(Context context, int startHour, int startMin, int endHour, int endMin) {
        return getSdk().setSilentTime(context, startHour, startMin, endHour, endMin);
    }

    public static int delSilentTime(Context context) {
        return getSdk().delSilentTime(context);
    }

    /**
     * Returns a constant and never creates the SDK instance.
     */
    public static String getVersion() {
        return "1.2.1";
    }

    public static int sendImMessage(Context context, String receiver, String sessionId, String msgId, String content) {
        return getSdk().sendImMessage(context, receiver, sessionId, msgId, content);
    }
}
