/*
 * Holds app settings as a two-level map from section to key to value. The map is filled first from
 * a compressed cache file and later from a server response. init creates the single instance,
 * whose constructor reads, inflates and parses the cache. loadSettingFromServer queues a signed
 * request, and its success callback merges the returned data into the map and rewrites the cache.
 * The typed getters read the map under the instance lock and return the caller's default when a
 * section or key is absent. Sandbox mode switches both the cache path and the server URL.
 */
package com.valnetec.push.analyse;

import com.valnetec.push.analyse.report.Settings;
import com.valnetec.push.android.http.CCLog;
import com.valnetec.push.android.http.HttpRequest;
import com.valnetec.push.android.http.RequestQueue;
import com.valnetec.push.android.http.ResponseCallback;
import com.cocos.push.service.CCPushUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;

import org.json.JSONException;
import org.json.JSONObject;

public final class SettingManager implements Settings {

    private static SettingManager instance = null;

    /**
     * Only the first call takes effect, and later calls with another name are ignored. getInstance
     * returns null until init has run.
     */
    public static void init(String configName) {
        if (instance == null) {
            instance = new SettingManager(configName);
        }
    }

    public static Settings getInstance() {
        return instance;
    }

    /**
     * Maps section name to key to value. parseCache stores only String values, and no shown method
     * removes entries.
     */
    Map<String, Map<String, Object>> settings = new HashMap<String, Map<String, Object>>();

    private String configName = "Default";

    /**
     * Static and shared. loadSettingFromServer replaces it with the sandbox URL when sandbox mode
     * is on.
     */
    private static String settingsUrl = "http://settings.example/as/s";

    private SettingManager(String name) {
        this.configName = name;
        CCLog.d("load setting from cache");
        // readCache returns null when the file is missing or unreadable, and parseCache then
        // leaves the map empty.
        this.parseCache(this.readCache());
    }

    /**
     * 请求服务器获取参数配置，并写入本地缓存
     */
    @Override
    public synchronized void loadSettingFromServer() {
        String sessionId = AnalyseConfig.getSessionId();
        if ("true".equals(sessionId)) {
            settingsUrl = "http://sandbox.settings.example/as/s";
        }
        // buildQuery returns an empty string if building the parameters throws, and the request
        // then goes to the bare URL.
        String url = settingsUrl + this.buildQuery();
        CCLog.d("get setting from " + url);
        RequestQueue.getInstance().addRequest(new HttpRequest(url),
                new ResponseCallback() {

                    @Override
                    public void onSuccess(String responseText) {
                        CCLog.d("load setting from server " + responseText);
                        try {
                            JSONObject response = new JSONObject(responseText);
                            // getString throws JSONException when status is missing. The catch
                            // below logs it and leaves the settings unchanged.
                            String status = response.getString("status");
                            if (!status.equals("ok")) {
                                return;
                            }
                            // Throws JSONException, caught below, when data is absent or is not an
                            // object.
                            JSONObject jsonSettings = response.getJSONObject("data");
                            if (jsonSettings == null) {
                                return;
                            }
                            // Merges into the existing map: keys in the response overwrite cached
                            // ones, while sections and keys missing from the response are kept.
                            // saveCache then writes the merged result.
                            parseCache(jsonSettings.toString());
                            saveCache();
                        } catch (JSONException e) {
                            CCLog.d("loadSettingFromServer exception, "
                                    + e.getMessage());
                        }

                    }

                    @Override
                    public void onFailure() {
                        CCLog.d("load setting from server failed");
                    }

                });
    }

    private synchronized Object getValue(String section, String key) {
        // Passes create=false so a plain lookup never adds an empty section.
        Map<String, Object> map = this.getSection(section, false);
        if (map != null) {
            return map.get(key);
        }
        return null;
    }

    @Override
    public synchronized String getString(String section, String key,
            String defaultValue) {
        Object value = this.getValue(section, key);
        if (value != null) {
            return String.valueOf(value);
        } else {
            return defaultValue;
        }
    }

    @Override
    public synchronized int getInt(String section, String key, int defaultValue) {
        Object value = this.getValue(section, key);
        if (value != null) {
            try {
                // Example: "30" gives 30, while "30s" or "3.5" makes parseInt throw and the
                // default is returned.
                return Integer.parseInt(String.valueOf(value));
            } catch (Exception e) {
                CCLog.e("setting parse int exception " + e.getMessage());
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    @Override
    public synchronized boolean getBoolean(String section, String key,
            boolean defaultValue) {
        Object value = this.getValue(section, key);
        if (value != null) {
            try {
                // Boolean.valueOf is true only for "true", ignoring case. Any other stored text
                // such as "1" or "yes" yields false, not the default.
                return Boolean.valueOf(String.valueOf(value));
            } catch (Exception e) {
                CCLog.e("setting parse boolean exception " + e.getMessage());
                return false;
            }
        } else {
            return defaultValue;
        }
    }

    /**
     * With create=true a missing section is added as an empty map, so the result is non-null. With
     * create=false the result may be null.
     */
    private Map<String, Object> getSection(String section, boolean create) {
        Map<String, Object> retval = this.settings.get(section);
        if (create) {
            if (retval == null) {
                Map<String, Object> map = new HashMap<String, Object>();
                this.settings.put(section, map);
                retval = map;
            }
        }
        return retval;
    }

    @SuppressWarnings("unchecked")
    void parseCache(String source) {
        if (source == null) {
            return;
        }
        CCLog.d("read setting cache: " + source);
        try {
            JSONObject jsonSettings = new JSONObject(source);
            Iterator<String> sections = jsonSettings.keys();
            while (sections.hasNext()) {
                String sectionName = sections.next();
                Object section = jsonSettings.get(sectionName);
                if (section instanceof JSONObject) {
                    Iterator<String> items = ((JSONObject) section).keys();
                    while (items.hasNext()) {
                        String key = items.next();
                        Object item = ((JSONObject) section).get(key);
                        // Only string values are stored. A JSON number such as 3 or a boolean is
                        // not a String and is dropped.
                        if (item instanceof String) {
                            String value = (String) item;
                            Map<String, Object> sec = this
                                    .getSection(sectionName, true);
                            if (sec != null) {
                                sec.put(key, value);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            CCLog.d("load setting exception " + e.getMessage());
        }
    }

    private void saveCache() {
        // Rebuilt from the whole map, so the cache holds the cached and server values merged.
        JSONObject settings = new JSONObject();
        for (Map.Entry<String, Map<String, Object>> section : this.settings
                .entrySet()) {
            String sectionName = section.getKey();
            Map<String, Object> map = section.getValue();
            try {
                settings.put(sectionName, new JSONObject(map));
            } catch (JSONException e) {
                CCLog.d("save cache exception " + e.getMessage());
            }
        }
        String cachePath = this.getCachePath();
        try {
            // Written compressed; readCache reverses this with inflateToString.
            CCPushUtils.writeFileBytesToPath(cachePath,
                    CCPushUtils.compressString(settings.toString()));
        } catch (IOException e) {
            CCLog.d("write file exception " + e.getMessage());
        }
    }

    /**
     * Builds "?k=v&...&" from numeric keys. Key 99 is the MD5 hex of the six values, each followed
     * by "&", e.g. "a&b&c&d&e&f&". Key order in the output follows JSONObject iteration, so it
     * need not match the order of the put calls.
     */
    private static String buildQuery() {
        String query = "";
        try {
            JSONObject params = new JSONObject();
            params.put("4", DeviceInfo.getCkid());
            params.put("5", "0.1.7");
            params.put("7", AppInfo.getAppId());
            params.put("8", AppInfo.getVersionName());
            params.put("9", AppInfo.getChannel());
            params.put("47", DeviceInfo.getDeviceId());
            CCLog.d("make params " + params.toString());

            List<String> values = new ArrayList<String>();
            // Repeats the values of keys 4, 5, 7, 8, 9 and 47 in that order. Changing one list
            // without the other changes what the signature covers.
            values.add(DeviceInfo.getCkid());
            values.add("0.1.7");
            values.add(AppInfo.getAppId());
            values.add(AppInfo.getVersionName());
            values.add(AppInfo.getChannel());
            values.add(DeviceInfo.getDeviceId());
            StringBuilder str = new StringBuilder("");
            for (int i = 0; i < values.size(); i++) {
                str.append(values.get(i)).append("&");
            }
            String sign = CCPushUtils.md5Hex(str.toString());
            params.put("99", sign);
            CCLog.d("make params md5 " + sign);

            // Clears the builder for reuse after the signed text has been hashed.
            str.setLength(0);
            Iterator<?> items = params.keys();
            str.append("?");
            String key;
            while (items.hasNext()) {
                key = items.next().toString();
                str.append(key).append("=").append(params.getString(key))
                        .append("&");
            }
            query = str.toString();
        } catch (Exception e) {
            // query is assigned only after the loop, so any exception leaves it empty.
            CCLog.d("makeParams execption, " + e.getMessage());
        }

        return query;
    }

    /**
     * Example: configName "Default" in normal mode gives "<root>joyCache/setting/Default/cache".
     * The root is joined without a separator, as in AnalyseCache.
     */
    String getCachePath() {
        String path = CCPushUtils.getStorageRootPath();
        if ("true".equals(AnalyseConfig.getSessionId())) {
            path += "joyCache/setting/Sandbox/" + this.configName + "/cache";
        } else {
            path += "joyCache/setting/" + this.configName + "/cache";
        }
        return path;
    }

    /**
     * Returns null when the read fails, the file yields no bytes, or the compressed data is bad.
     * Each failure is logged and nothing is thrown.
     */
    private String readCache() {
        String cachePath = this.getCachePath();
        byte[] result = null;
        try {
            result = CCPushUtils.readFileBytesFromPath(cachePath);
        } catch (IOException e) {
            CCLog.d("read setting cache failed");
        }
        if (result != null) {
            try {
                return CCPushUtils.inflateToString(result);
            } catch (UnsupportedEncodingException e) {
                CCLog.d("get cache UnsupportedEncodingException "
                        + e.getMessage());
            } catch (DataFormatException e) {
                CCLog.d("get cache DataFormatException " + e.getMessage());
            }
        }
        return null;
    }

}
