/*
 * Maps the active network to one of three fixed strings: "none" when there is no context, no
 * connectivity service or no connected network, "wifi" for Wi-Fi, and "mobile" for any other
 * connected type.
 */
package com.valnetec.push.analyse;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** 网络状态："none" / "wifi" / "mobile"（调用方按引用比较） */
public final class NetworkState {

    public static String getNetworkState() {
        Context ctx = AppInfo.getContext();
        if (ctx == null) {
            return "none";
        }
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }
}
