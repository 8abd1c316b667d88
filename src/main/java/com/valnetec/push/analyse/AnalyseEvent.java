/*
 * One analytics event as JSON: id, description, a data object and a creation time in Unix seconds
 * taken at construction. toJson replaces a null desc with an empty string and null data with an
 * empty object.
 */
package com.valnetec.push.analyse;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** 一条统计事件 */
public final class AnalyseEvent {

    /**
     * Package-private, so other classes in this package can read the name directly.
     */
    String eventName;
    private String desc;
    private Map<String, Object> data;
    /**
     * Integer division drops the milliseconds, so 12345 ms becomes 12.
     */
    private long timestamp = System.currentTimeMillis() / 1000;

    AnalyseEvent(String name, String desc, Map<String, Object> data) {
        this.eventName = name;
        this.desc = desc;
        this.data = data;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", eventName);
        json.put("desc", desc == null ? "" : desc);
        json.put("data", data == null ? new JSONObject() : new JSONObject(data));
        json.put("timestamp", timestamp);
        return json;
    }
}
