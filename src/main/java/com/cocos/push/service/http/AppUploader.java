/*
 * Uploads, as request 2002 on a background thread, the apps queued in CacheManager's device-submit
 * tasks that have no recent successful submission. upload reads the applist JSON and drops tasks
 * already submitted recently. It then builds a PushRequest with device and network details and
 * posts it. On a parsed reply it records each app as submitted and removes its task; on failure
 * the tasks stay queued for the next call.
 */
package com.cocos.push.service.http;

import android.content.Context;
import android.os.Build;

import com.cocos.push.service.CCPushUtils;
import com.cocos.push.service.cache2.CacheManager;
import com.cocos.push.service.cache2.Logger;
import com.cocos.push.service.cache2.NetworkStateManager;
import com.cocos.push.service.model.HttpResult;
import com.cocos.push.service.model.PushItem;
import com.cocos.push.service.model.PushRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 上报设备上注册了推送的应用列表(2002)
 */
public final class AppUploader {
    private static final String URL = "http://push.intf.pushservice.example/api/applist";
    private static AppUploader instance = null;
    /**
     * The application context from getInstance, shared by every background upload.
     */
    private Context context;

    private AppUploader(Context context) {
        this.context = context;
    }

    public static synchronized AppUploader getInstance(Context context) {
        if (instance == null) {
            instance = new AppUploader(context.getApplicationContext());
        }
        return instance;
    }

    public void uploadApps() {
        CCPushUtils.executeInBackground(new Runnable() {
            @Override
            public void run() {
                upload();
            }
        });
    }

    private void upload() {
        List<PushItem> apps = new ArrayList<PushItem>();
        try {
            String tasks = CacheManager.readDeviceSubmitTask(context);
            // No stored tasks gives an empty list. A malformed task string throws, is logged and
            // sends nothing; an error partway through the list keeps the items parsed before it.
            JSONArray list = tasks == null ? new JSONArray() : new JSONObject(tasks).getJSONArray("applist");
            for (int i = 0; i < list.length(); i++) {
                JSONObject obj = list.getJSONObject(i);
                PushItem item = new PushItem();
                item.setAppId(obj.optString("appid"));
                item.setPkg(obj.optString("pkg"));
                item.setGameVer(obj.optString("gamever"));
                item.setChannel(obj.optString("channel"));
                item.setVer(obj.optString("ver"));
                // An app already submitted recently is not sent again, and its task is removed at
                // once.
                if (CacheManager.hasRecentSuccessDeviceSubmit(context, item)) {
                    CacheManager.removeOneDeviceSubmitTask(context, item.getAppId());
                } else {
                    apps.add(item);
                }
            }
        } catch (Exception e) {
            Logger.logError("read device submit task failed " + e.getMessage());
        }
        // An empty list means no request is made at all.
        if (apps.isEmpty()) {
            return;
        }

        PushRequest request = new PushRequest();
        request.setCkid(CCPushUtils.getDeviceIdentifier(context));
        request.setDvid(CCPushUtils.getUniqueId(context));
        request.setSdkVersion("1.2.1");
        request.setOsVersion(CCPushUtils.getOsVersion());
        request.setDt("phone");
        request.setDtn(CCPushUtils.getModel());
        request.setDeviceModel(Build.MODEL);
        request.setResolution(CCPushUtils.getScreenResolution(context));
        request.setCountry(CCPushUtils.getCountry(context));
        request.setLanguage(CCPushUtils.getLanguage(context));
        request.setMac(CCPushUtils.getMacAddress(context));
        request.setImei(CCPushUtils.getImei(context));
        request.setImsi(CCPushUtils.getImsi(context));
        request.setBrand(CCPushUtils.getManufacturer());
        request.setCarrier(CCPushUtils.getCarrierCode(context));
        request.setNetworkType(NetworkStateManager.getInstance().getNetworkType());
        request.setAdid(CCPushUtils.getAndroidId(context));
        request.setAppList(apps);

        HttpResult result = CCPushUtils.postXml(URL, CCPushUtils.buildRequestJson(2002, request));
        // Both the HTTP transport and the parsed 2002 reply must succeed. Otherwise nothing is
        // recorded and every task stays for a later call.
        if (!result.isSuccess() || CCPushUtils.parseResponse(2002, result.getContent()) == null) {
            Logger.logError("upload app list failed " + result.getErrorCode());
            return;
        }
        for (PushItem item : apps) {
            // Each app is saved as a successful submission stamped with the current time, and its
            // task is removed only after that save.
            item.setTime(System.currentTimeMillis());
            CacheManager.saveOneSuccessDeviceSubmitInCache(context, item);
            CacheManager.removeOneDeviceSubmitTask(context, item.getAppId());
        }
    }
}
