/*
 * Makes sure a notification icon for a URL is in the icon cache, working on a background thread.
 * loadIcon first checks CacheManager.readIcon and downloads only on a cache miss. download decodes
 * the HTTP body as a bitmap and stores it with CacheManager.saveIcon, under the name
 * FileHelper.encodeFileName derives from the URL. The callback receives true when the icon was
 * already cached or was saved.
 */
package com.cocos.push.service.cache2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cocos.push.service.CCPushUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 通知图标: 先下载到缓存(CacheManager.saveIcon), 再回调
 */
public final class NotifyIconManager {
    private static NotifyIconManager instance = null;
    /**
     * The application context from getInstance, so the singleton does not hold on to an Activity.
     */
    private Context context;

    public interface IconCallback {
        void onResult(boolean isSuccess);
    }

    private NotifyIconManager(Context context) {
        this.context = context;
    }

    public static synchronized NotifyIconManager getInstance(Context context) {
        if (instance == null) {
            instance = new NotifyIconManager(context.getApplicationContext());
        }
        return instance;
    }

    public void loadIcon(final String url, final IconCallback callback) {
        CCPushUtils.executeInBackground(new Runnable() {
            @Override
            public void run() {
                // The callback runs on the background thread, not the caller's. The || skips the
                // download when the cache already has the icon.
                callback.onResult(CacheManager.readIcon(context, url) != null || download(url));
            }
        });
    }

    private boolean download(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and reading each wait at most 30 seconds.
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);
            // Any response code other than 200 returns false without reading the body.
            if (conn.getResponseCode() != 200) {
                return false;
            }
            InputStream in = conn.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return CacheManager.saveIcon(context, bitmap, FileHelper.encodeFileName(url));
        } catch (Exception e) {
            Logger.logError("load icon failed " + url + " " + e.getMessage());
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
