/*
 * Gathers device fields for analytics reports from the context AppInfo stored, so most values are
 * empty before AnalyseConfig.init. getDeviceInfo collects ckid, dvid, OS, model, manufacturer and
 * network state. It adds android_id, carrier and resolution only when a context exists.
 */
package com.valnetec.push.analyse;

import android.content.Context;

import com.cocos.push.service.CCPushUtils;
import com.valnetec.push.android.http.CCLog;

import org.json.JSONObject;

/** 设备信息 */
public final class DeviceInfo {

    /**
     * One provider shared by every call; getDeviceId is synchronized, so calls into it run one at
     * a time.
     */
    private static final UniqueIdProvider idProvider = new UniqueIdProvider();

    public static String getCkid() {
        Context ctx = AppInfo.getContext();
        try {
            return ctx == null ? "" : CCPushUtils.getDeviceIdentifier(ctx);
        } catch (Exception e) { // 无权限读取 imei / mac 等
            CCLog.e("get ckid failed " + e.getMessage());
            return "";
        }
    }

    public static synchronized String getDeviceId() {
        Context ctx = AppInfo.getContext();
        String id = ctx == null ? null : idProvider.getUniqueId(ctx);
        // A missing context or a null id both become an empty string, never null.
        return id == null ? "" : id;
    }

    public static JSONObject getDeviceInfo() {
        JSONObject json = new JSONObject();
        Context ctx = AppInfo.getContext();
        try {
            // The ckid and dvid lookups handle their own failures and return empty strings, so
            // they do not stop the fields after them.
            json.put("ckid", DeviceInfo.getCkid());
            json.put("dvid", DeviceInfo.getDeviceId());
            json.put("os", "android");
            json.put("os_ver", CCPushUtils.getOsVersion());
            json.put("model", CCPushUtils.getModel());
            json.put("manufacturer", CCPushUtils.getManufacturer());
            json.put("net", NetworkState.getNetworkState());
            if (ctx != null) {
                json.put("android_id", CCPushUtils.getAndroidId(ctx));
                json.put("carrier", CCPushUtils.getCarrierCode(ctx));
                json.put("resolution", CCPushUtils.getScreenResolution(ctx));
            }
        } catch (Exception e) { // 取不到的字段略过
            CCLog.e("get device info failed " + e.getMessage());
        }
        return json;
    }
}
