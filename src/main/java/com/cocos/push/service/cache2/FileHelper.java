/*
 * Reads and writes cache files as UTF-8 text or PNG bitmaps through the CCPushUtils path helpers,
 * and turns an icon URL into a cache file name. Failures are logged through Logger and reported as
 * false or null rather than thrown. The one exception is an unsupported UTF-8 charset, which
 * readTextFile rethrows.
 */
package com.cocos.push.service.cache2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.cocos.push.service.CCPushUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * 缓存文件读写
 */
public final class FileHelper {

    /**
     * Returns whatever writeFileBytesToPath reports. An IOException, including an
     * UnsupportedEncodingException from getBytes, is logged and becomes false.
     */
    public static boolean writeTextFile(Context context, String content, String path) {
        try {
            return CCPushUtils.writeFileBytesToPath(path, content.getBytes("UTF-8"));
        } catch (IOException e) {
            Logger.logError("write file failed " + path + " " + e.getMessage());
            return false;
        }
    }

    /** 文件不存在或读取失败时返回 null */
    public static String readTextFile(String path) throws UnsupportedEncodingException {
        if (!CCPushUtils.pathExists(path, false)) {
            return null;
        }
        try {
            return new String(CCPushUtils.readFileBytesFromPath(path), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw e;
        } catch (IOException e) {
            Logger.logError("read file failed " + path + " " + e.getMessage());
            return null;
        }
    }

    public static boolean saveBitmap(Bitmap bitmap, String path) {
        FileOutputStream out = null;
        try {
            // A null bitmap returns false without touching the file system. createFile must
            // succeed before the output stream is opened.
            if (bitmap == null || !CCPushUtils.createFile(path)) {
                return false;
            }
            out = new FileOutputStream(path);
            // PNG is lossless, so the quality value 100 does not change the output; the finally
            // block closes the stream whether compress succeeds or throws.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Logger.logError("save bitmap failed " + path + " " + e.getMessage());
            return false;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
            }
        }
    }

    public static Bitmap loadBitmap(String path) {
        // Directories and missing paths return null before decoding; decodeFile also returns null
        // when the file is not a readable image.
        if (!new File(path).isFile()) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }

    /** 由图标地址得到缓存文件名 */
    public static String encodeFileName(String name) {
        try {
            // If hashing throws, String.hashCode is used instead; it can be negative, so the name
            // may begin with a minus sign, and different URLs can map to the same name.
            return CCPushUtils.md5Hex(name);
        } catch (Exception e) {
            return String.valueOf(name.hashCode());
        }
    }
}
