/*
 * Reports the active network as none, wifi or mobile, using the ConnectivityManager of
 * CCPushService.appContext; the lazily created singleton keeps no state.
 */
package com.cocos.push.service.cache2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cocos.push.service.CCPushService;

/**
 * 当前网络类型: "none", "wifi" 或 "mobile"
 */
public final class NetworkStateManager {
    private static NetworkStateManager instance = null;

    public static synchronized NetworkStateManager getInstance() {
        if (instance == null) {
            instance = new NetworkStateManager();
        }
        return instance;
    }

    public String getNetworkType() {
        Context context = CCPushService.appContext;
        if (context == null) {
            return "none";
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A missing context, connectivity service or active network, or a network that is not
        // connected, all give none.
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Any connected type other than TYPE_WIFI, ethernet included, is reported as mobile.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }
}
