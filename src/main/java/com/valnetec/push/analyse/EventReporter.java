/*
 * Checks event ids and data maps, adds the "cc_" prefix and hands an EventTask to the execute
 * thread; a bad event is logged and dropped before anything is dispatched.
 */
package com.valnetec.push.analyse;

import com.valnetec.push.analyse.report.Reporter;
import com.valnetec.push.android.http.CCLog;

import java.util.Map;

public class EventReporter implements Reporter {

    // 事件 id 前缀
    String prefix() {
        return "cc_";
    }

    @Override
    public void reportStatus(String status, boolean commit) {
        // Status reports have no data map, so they skip validation.
        EventDispatcher.dispatch(new EventTask(prefix() + status, commit));
    }

    @Override
    public void reportEvent(String eventId, String desc, Map<String, Object> data,
            boolean commit) {
        // Returning here means nothing is cached or uploaded for a rejected event.
        if (!this.isValidEvent(eventId, data)) {
            return;
        }
        EventDispatcher.dispatch(new EventTask(prefix() + eventId, desc, data, commit));
    }

    // 正则表达式只允许使用字母，数字和下划线
    private static boolean isValidEventId(String eventId) {
        // The length is counted in chars: 32 'a' pass, 33 fail, and an empty id fails.
        int len = eventId.length();
        if (len > 32 || len <= 0) {
            return false;
        }
        if (!eventId.matches("^[a-zA-Z0-9_]+$")) {
            return false;
        }
        return true;
    }

    private boolean isValidEvent(String eventId, Map<String, Object> data) {
        if (!EventReporter.isValidEventId(eventId)) {
            CCLog.e("Error，The eventId can only supports letters, numbers and underline and no larger than 32 bytes ");
            return false;
        }

        // data must be non-null here; 20 entries pass and 21 fail.
        if (data.size() > 20) {
            CCLog.e("Error, The Map size no more than 20");
            return false;
        }

        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String key = entry.getKey();
            Object obj = entry.getValue();
            String value;
            // Boolean and every other type fail here, before the key itself is checked.
            if (obj instanceof Integer || obj instanceof String
                    || obj instanceof Double || obj instanceof Float
                    || obj instanceof Long) {
                value = obj.toString();
            } else {
                CCLog.e("Error,The Map value only supports String，Integer，Double，Float,Long type");
                return false;
            }

            if (!EventReporter.isValidEventId(key)) {
                CCLog.e("Error，The Map key can only supports letters, numbers and underline and no larger than 32 bytes ");
                return false;
            }

            // If encoding throws, vlen stays 0, so the check below rejects the value.
            int vlen = 0;
            try {
                vlen = value.getBytes("UTF-8").length;
            } catch (Exception e) {
                CCLog.e("value length exception " + e.getMessage());
            }
            // Counted in bytes, not chars: 64 'é' make 128 UTF-8 bytes and pass, one more 'v'
            // makes 129 and fails, and an empty string is 0 bytes and fails.
            if (vlen > 128 || vlen <= 0) {
                CCLog.e("Error, The Map key no more than 128 bytes");
                return false;
            }
        }
        return true;
    }

}
