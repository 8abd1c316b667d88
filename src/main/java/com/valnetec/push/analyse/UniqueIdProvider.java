/*
 * Produces one identifier per device and keeps it in a static field after the first successful
 * call to getUniqueId. It also saves it twice: as a JSON record under a shared-preferences key,
 * and as a "clog" file in app-private directories. Those are the DCIM and Music directories from
 * getDir when external storage is mounted, and the cache directory otherwise. On a miss,
 * getUniqueId reads both stores and collects the current Android ID, IMEI and MAC. It then reuses
 * a stored ID whose record matches at least one current identifier, or generates a new one.
 * buildCacheJson snapshots the static fields, so uniqueId and the identifiers must be set before
 * it runs.
 */
package com.valnetec.push.analyse;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class UniqueIdProvider {
    private static final String TAG = UniqueIdProvider.class.getName();
    /**
     * Shared by every instance; once it is non-empty, getUniqueId returns it without reading
     * storage or device identifiers again.
     */
    private static String uniqueId = null;
    /**
     * Opened lazily by getUniqueId or saveUidToPrefs, whichever runs first, always under the same
     * preferences name.
     */
    private SharedPreferences prefs = null;
    
    /**
     * Static so that the static buildCacheJson and parseUidFromCache can see the values that
     * getUniqueId gathered just before calling them.
     */
    private static String androidId = null;
    private static String imei = null;
    private static String macAddress = null;
    
    /**
     * These names go to Context.getDir, so they select app-private directories named after the
     * constants, not the public media folders; a record is written into each one.
     */
    private String[] directories = {Environment.DIRECTORY_DCIM, Environment.DIRECTORY_MUSIC};
    
    /**
     * Get a unique ID for the current user. 
     * @param context context for Android platform.
     */
    public final String getUniqueId(Context context) {
        
        // Fast path: a non-empty ID cached by an earlier call in this process wins over anything
        // in storage.
        if (!TextUtils.isEmpty(uniqueId)) {
            return uniqueId;
        }
        
        if (this.prefs == null) {
            this.prefs = context.getSharedPreferences("coco_pref", Context.MODE_PRIVATE);
        }
        
        // The stored value is the whole JSON record (anid, imei, uniqid, mac, time), not just the
        // ID; it is empty when nothing was saved yet.
        String cocoUid = this.prefs.getString("cocouid", "");
        
        // find cache data from the app's own files, they are <app_DCIM>/clog, <app_Music>/clog or <cachePath>/clog
        String cacheString = "";
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // The first directory with a non-empty clog wins; if the DCIM copy is missing or
            // empty, the Music copy is tried.
            for (String folder : this.directories) {
                String fullpath = context.getDir(folder, Context.MODE_PRIVATE).getAbsolutePath() + "/clog";
                File file = new File(fullpath);
                if (file.exists()) {
                    String fileString = readFileText(file);
                    if (!TextUtils.isEmpty(fileString)) {
                        cacheString = fileString;
                        break;
                    }
                }
            }
        } else {
            String fullpath = context.getCacheDir().getAbsolutePath() + "/" + "clog";
            File file = new File(fullpath);
            if (file.exists()) {
                String fileString = readFileText(file);
                if (!TextUtils.isEmpty(fileString)) {
                    cacheString = fileString;
                }
            }
        }
        
        // collect device identifiers
        androidId  = Settings.System.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        Log.d(TAG, "Settings.Secure.ANDROID_ID: " + androidId);
        
        // Without the permission, imei is set to an empty string rather than left at a value from
        // an earlier call.
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
            if (telephonyManager != null) {
                imei = telephonyManager.getDeviceId();
            } else {
                imei = "";
                Log.d(TAG, "get TELEPHONY_SERVICE failed.");
            }
        } else {
            imei = "";
        }
        
        macAddress = "";
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                macAddress = wifiInfo.getMacAddress();
            }
        }
        
        // getMacAddress may return null, which becomes empty; colons are removed, so
        // "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff", the form that is stored and compared.
        if (macAddress == null) {
            macAddress = "";
        } else {
            String tmp = macAddress.replaceAll(":", "");
            macAddress = tmp;
        }
        
        // Four cases, chosen by which stores hold data. Each case ends with uniqueId set, and with
        // any store that lacked a valid record rewritten.
        if (TextUtils.isEmpty(cocoUid)  && TextUtils.isEmpty(cacheString)) {
            // Neither store has a record, so a new ID is generated and written to both; saving is
            // skipped if the JSON could not be built.
            uniqueId = generateUuid(androidId, imei);
            String cacheJson = buildCacheJson();
            if (!TextUtils.isEmpty(cacheJson)) {
                saveUidToPrefs(context, cacheJson);
                saveUidToFiles(context, cacheJson);
            }
        } else if (TextUtils.isEmpty(cocoUid)) {
            // Only the file copy exists. Its ID is reused if the record matches this device, and
            // preferences receive a fresh record with the current identifiers and time.
            String uid = parseUidFromCache(cacheString);
            if (!TextUtils.isEmpty(uid)) {
                uniqueId = uid;
                saveUidToPrefs(context, buildCacheJson());
            } else {
                uniqueId = generateUuid(androidId, imei);
                String cacheJson = buildCacheJson();
                saveUidToPrefs(context, cacheJson);
                saveUidToFiles(context, cacheJson);
            }
        } else if (TextUtils.isEmpty(cacheString)) {
            // Mirror of the previous case: only preferences hold a record, and the files are
            // refilled from it when it matches.
            String uid = parseUidFromCache(cocoUid);
            if (!TextUtils.isEmpty(uid)) {
                uniqueId = uid;
                saveUidToFiles(context, buildCacheJson());
            } else {
                uniqueId = generateUuid(androidId, imei);
                String cacheJson = buildCacheJson();
                saveUidToPrefs(context, cacheJson);
                saveUidToFiles(context, cacheJson);
            }
        } else {
            // cacheString exists, cocoUid exists
            String fileJson = cacheString;
            // Both stores hold text; each is parsed as JSON, and a parse failure in either one
            // lands in the catch below.
            String prefJson = cocoUid;
            try {
                JSONObject fJsonObject = new JSONObject(fileJson);
                JSONObject pJsonObject = new JSONObject(prefJson);
                
                String fUniqueId = fJsonObject.optString("uniqid", "");
                String pUniqueId = pJsonObject.optString("uniqid", "");
                
                // Equal IDs are used as they are, and neither store is rewritten.
                if (fUniqueId.equals(pUniqueId)) {
                    // same, using uniqueId
                    uniqueId = fUniqueId;
                } else {
                    // different, check details
                    String fAnId = fJsonObject.optString("anid", "");
                    String fIMEI = fJsonObject.optString("imei", "");
                    String fMAC  = fJsonObject.optString("mac", "");
                    // optLong returns 0 when "time" is absent, so a record without a time counts
                    // as older than any timed one.
                    Long   fTime = fJsonObject.optLong("time");
                    
                    String pAnId = pJsonObject.optString("anid", "");
                    String pIMEI = pJsonObject.optString("imei", "");
                    String pMAC  = pJsonObject.optString("mac", "");
                    long   pTime = pJsonObject.optLong("time");
                    
                    // A record belongs to this device when any one of its three stored identifiers
                    // equals the current value; matching uses plain string equality.
                    if ((fAnId.equals(androidId) || fIMEI.equals(imei) || fMAC.equals(macAddress)) && (pAnId.equals(androidId) || pIMEI.equals(imei) || pMAC.equals(macAddress))) {
                        // both caches match this device
                        // keep the one with the earlier time
                        if (fTime < pTime) {
                            // Earlier time wins. The losing store is overwritten with the winner's
                            // JSON exactly as stored, so the original time is kept rather than
                            // refreshed.
                            uniqueId = fJsonObject.optString("uniqid", "");
                            saveUidToPrefs(context, fileJson);
                        } else {
                            // Also reached on equal times, for example when both records lack
                            // "time" (0 and 0), because the comparison above is strict.
                            uniqueId = pJsonObject.optString("uniqid", "");
                            saveUidToFiles(context, prefJson);
                        }
                    } else if (fAnId.equals(androidId) || fIMEI.equals(imei) || fMAC.equals(macAddress)){
                        uniqueId = fJsonObject.optString("uniqid", "");
                        saveUidToPrefs(context, fileJson);
                    } else if (pAnId.equals(androidId) || pIMEI.equals(imei) || pMAC.equals(macAddress)) {
                        uniqueId = pJsonObject.optString("uniqid", "");
                        saveUidToFiles(context, prefJson);
                    } else {
                        // Neither record matches the device, so both stores are replaced by a new
                        // record.
                        uniqueId = generateUuid(androidId, imei);
                        String cacheJson = buildCacheJson();
                        saveUidToPrefs(context, cacheJson);
                        saveUidToFiles(context, cacheJson);
                    }
                }
                
            } catch (JSONException e) {
                // At least one record is not valid JSON, so a new ID replaces both records.
                String errorInfo = e.getMessage();
                if (errorInfo == null) {
                    errorInfo = "";
                }
                Log.d(TAG, "compare both cache data error:" + errorInfo);
                uniqueId = generateUuid(androidId, imei);
                String cacheJson = buildCacheJson();
                saveUidToPrefs(context, cacheJson);
                saveUidToFiles(context, cacheJson);
            }
            
        }
        
        // May still be empty if a matched record's "uniqid" was empty in the both-stores case; a
        // later call then runs the whole lookup again.
        return uniqueId;
    }
    
    /**
     * The time field is always set to now, so every record written through this method restarts
     * the age that the earlier-time rule compares.
     */
    private static String buildCacheJson() {
        Long timeNow = System.currentTimeMillis();
        try {
            JSONObject jsonObject = new JSONObject();
            // Android's JSONObject.put removes the key when the value is null, so a null Android
            // ID or IMEI leaves the key absent, and optString later reads it as "".
            jsonObject.put("anid", androidId);
            jsonObject.put("imei", imei);
            jsonObject.put("uniqid", uniqueId);
            jsonObject.put("mac", macAddress);
            jsonObject.put("time", timeNow);
            return jsonObject.toString();
        } catch (JSONException e) {
            String errorInfo = e.getMessage();
            if (errorInfo == null) {
                errorInfo = "";
            }
            Log.d(TAG, "compose json string error:" + errorInfo);
            // An empty result makes saveUidToPrefs return without writing, and the first branch of
            // getUniqueId skips saving entirely.
            return "";
        }
    }
    
    /**
     * Returns the stored ID only if the record shares at least one identifier with the current
     * device and its "uniqid" is non-empty. It returns "" otherwise, including for text that is
     * not JSON.
     */
    private static String parseUidFromCache(String cacheString) {
        try {
            JSONObject jsonObject = new JSONObject(cacheString);
            String json_anid = jsonObject.optString("anid", "");
            String json_imei = jsonObject.optString("imei", "");
            String json_mac  = jsonObject.optString("mac", "");
            String json_uid  = jsonObject.optString("uniqid", "");
            // Example: stored anid "a1", imei "i1", mac "m1" against current "a2", "i2", "m1"
            // matches on the MAC, so the stored ID is kept.
            if (!json_anid.equals(androidId) && !json_imei.equals(imei) && !json_mac.equals(macAddress)) {
                return "";
            }
            if (!TextUtils.isEmpty(json_uid)) {
                return json_uid;
            } else {
                return "";
            }
        } catch (JSONException e) {
            Log.d(TAG, "cache data can not be changed to invalid json, error:" + (e.getMessage() == null ? "" : e.getMessage()));
            return "";
        }
    }
    
    /**
     * The uid argument is the whole JSON record. commit writes synchronously, so the value is on
     * disk before getUniqueId returns.
     */
    private void saveUidToPrefs(Context context, String uid) {
        if (TextUtils.isEmpty(uid)) {
            return;
        }
        if (prefs == null) {
            prefs = context.getSharedPreferences("coco_pref", Context.MODE_PRIVATE);
        }
        
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("cocouid", uid);
        editor.commit();
    }
    
    /**
     * Reads the file byte by byte and decodes it with the platform default charset. Returns ""
     * when the file is missing or unreadable, which callers treat as having no cached record.
     */
    private static String readFileText(File file) {
        FileInputStream inStream = null;
        try {
            inStream = new FileInputStream(file);
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            int c;
            while ((c = inStream.read()) != -1) {
                outStream.write(c);
            }
            
            return new String(outStream.toByteArray());
        } catch (FileNotFoundException e) {
            Log.d(TAG, "File:" + file.getName() + " not found");
        } catch (IOException e) {
            Log.d(TAG, "IOException:" + (TextUtils.isEmpty(e.getMessage()) ? "unknow exception" : e.getMessage()));
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Exception e) {
                    Log.d(TAG, TextUtils.isEmpty(e.getMessage()) ? "unknow exception" : e.getMessage());
                }
                
            }
        }
        return "";
    }
    
    /**
     * Targets the same locations that getUniqueId reads. The mounted state is checked again at
     * write time, so reads and writes can choose different locations if the state changes in
     * between.
     */
    private void saveUidToFiles(Context context, String uid) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            for (String folder : this.directories) {
                String fullpath = context.getDir(folder, Context.MODE_PRIVATE).getAbsolutePath();
                writeCacheFile(fullpath, uid);
            }
        } else {
            String fullpath = context.getCacheDir().getAbsolutePath();
            writeCacheFile(fullpath, uid);
        }
    }
    
    /**
     * Creates the file if needed; FileOutputStream truncates existing content, so the file always
     * holds only the latest record. Failures are only logged.
     */
    private static void writeCacheFile(String folderPath, String content) {
        File file = new File(folderPath + "/" + "clog");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                Log.d(TAG, "create new file failed.");
                return;
            }
        }
        
        FileOutputStream writer = null;
        try {
            writer = new FileOutputStream(file);
            writer.write(content.getBytes());
        } catch (Exception e) {
            Log.d(TAG, "write file failed.");
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e2) {
                    Log.d(TAG, "close FileOutPutStream failed.");
                }
            }
        }
    }
    
    /**
     * The high 64 bits combine the Android ID hash (shifted into the upper half) with the IMEI
     * hash. The low 64 bits are the current millisecond clock, so identical inputs still give
     * different IDs at different moments.
     */
    private static String generateUuid(String androidId, String imei) {
        
        if (androidId == null)
            androidId = "";
        
        if (imei == null)
            imei = "";
        
        UUID gDeviceUuid = new UUID(((long)androidId.hashCode()) << 32 | imei.hashCode(), System.currentTimeMillis());
        
        return gDeviceUuid.toString();
    }
}
