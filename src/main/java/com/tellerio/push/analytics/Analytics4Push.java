/*
 * Public entry point for the analytics module: each static method hands its arguments straight to
 * EventDispatcher, which records events or switches debug logging.
 */
package com.tellerio.push.analytics;

import android.content.Context;

import java.util.HashMap;

public class Analytics4Push{
    public static void setDebugMode(boolean enable) {
        EventDispatcher.setDebugMode(enable);
    }

    public static void executeAnalytics(Context context, String eventId) {
        EventDispatcher.recordEvent(context, eventId);
    }

    public static void executeAnalytics(Context context, String eventId, HashMap<String, Object> params) {
        EventDispatcher.recordEventWithParams(context, eventId, params);
    }
}
