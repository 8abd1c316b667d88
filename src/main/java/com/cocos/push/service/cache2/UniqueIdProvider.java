/*
 * Returns a device id kept in two copies: a SharedPreferences string and a "clog" file in
 * app-private folders. Each copy is a JSON object holding the id together with the Android ID,
 * IMEI, MAC and a save time. getUniqueId reads both copies and the current device values, and
 * accepts a copy only if at least one stored device value equals the current one. It repairs the
 * missing or losing copy from the accepted one and generates a new id when no copy qualifies. The
 * result is cached in a static field, so later calls in the process skip all of this.
 */
package com.cocos.push.service.cache2;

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
	private static final String TAG = "CCUniqueID";
	private static UniqueIdProvider instance;
	
	/**
	 * Static cache of the result; empty means the id has not been resolved yet in this process.
	 */
	private static String uniqueId = null;

	/**
	 * Current device values, set by getUniqueId and read by composeCacheJson and the match checks;
	 * each may be null or empty when unavailable.
	 */
	private static String androidId = null;
	private static String imei = null;
	private static String mac = null;
	private SharedPreferences prefs = null;
	/**
	 * Names passed to getDir, giving two app-private copies of the file; used only when external
	 * storage is mounted.
	 */
	private String[] storageDirs = new String[] {Environment.DIRECTORY_DCIM, Environment.DIRECTORY_MUSIC};
	
	public synchronized static UniqueIdProvider getInstance() {
		if (instance == null) {
			instance = new UniqueIdProvider();
		}
		return instance;
	}
	
	/**
	 * The branch taken depends on which copies are non-empty: neither, only the file, only prefs,
	 * or both.
	 */
	public final String getUniqueId(Context context) {
		if (!TextUtils.isEmpty(uniqueId)) {
			return uniqueId;
		}
		
		if (prefs == null) {
			prefs = context.getSharedPreferences("coco_pref", Context.MODE_PRIVATE);
		}
		
		// Empty when never saved; "cocouid" holds the whole JSON string, not just the id.
		String prefString = prefs.getString("cocouid", "");
		
		String fileString = readFromStorageFile(context);
		
		androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		imei = getIMEI(context);
		mac = getMACAddress(context);
		
		if (TextUtils.isEmpty(prefString) && TextUtils.isEmpty(fileString)) {
			// First run: a new id is stored in both places, unless the JSON could not be built.
			uniqueId = generateUniqueId(androidId, imei);
			String cacheJson = composeCacheJson();
			if (!TextUtils.isEmpty(cacheJson)) {
				saveToPreferences(context, cacheJson);
				writeToStorage(context, cacheJson);
			}
		}else if(TextUtils.isEmpty(prefString)) {
			// Only the file copy exists; readUniqueIdFromCache returns its id only when a device
			// value matches, and the prefs copy is then rebuilt with a fresh time.
			String idString = readUniqueIdFromCache(fileString);
			if (!TextUtils.isEmpty(idString)) {
				uniqueId = idString;
				
				String cacheString = composeCacheJson();
				saveToPreferences(context, cacheString);
			}else {
				// The file copy belongs to other device values or has no id, so a new id
				// overwrites both copies.
				uniqueId = generateUniqueId(androidId, imei);
				
				String cacheString = composeCacheJson();
				saveToPreferences(context, cacheString);
				writeToStorage(context, cacheString);
			}
		}else if(TextUtils.isEmpty(fileString)) {
			// Mirror of the branch above, with prefs as the only copy and the file rebuilt from
			// it.
			String idString = readUniqueIdFromCache(prefString);
			if (!TextUtils.isEmpty(idString)) {
				uniqueId = idString;
				
				String cacheString = composeCacheJson();
				writeToStorage(context, cacheString);
			}else {
				uniqueId = generateUniqueId(androidId, imei);
				
				String cacheString = composeCacheJson();
				saveToPreferences(context, cacheString);
				writeToStorage(context, cacheString);
			}
		}else {
			// Both prefs and file cache present
			try {
				JSONObject fileDeviceObj = new JSONObject(fileString);
				JSONObject prefsDeviceObj = new JSONObject(prefString);
				
				String fileUniqueId = fileDeviceObj.optString("uniqid", "");
				String prefsUniqueId = prefsDeviceObj.optString("uniqid", "");
				// Same id in both copies: it is used as is and neither copy is rewritten.
				if (fileUniqueId.equals(prefsUniqueId)) {
					uniqueId = fileUniqueId;
					
				}else{
					String file_androidId = fileDeviceObj.optString("anid", "");
					String file_imei = fileDeviceObj.optString("imei", "");
					String file_mac = fileDeviceObj.optString("mac", "");
					// optLong gives 0 when "time" is missing, which makes that copy count as the
					// earlier one.
					Long file_cacheTime = fileDeviceObj.optLong("time");
					
					String prefs_androidId = prefsDeviceObj.optString("anid", "");
					String prefs_imei = prefsDeviceObj.optString("imei", "");
					String prefs_mac = prefsDeviceObj.optString("mac", "");
					Long prefs_cacheTime = prefsDeviceObj.optLong("time");
					
					// Both copies match the device, so the one saved earlier wins and its raw
					// string overwrites the other; with file time 100 and prefs time 200, the
					// file's id is kept. On equal times the prefs copy wins.
					if ((file_androidId.equals(androidId) || file_imei.equals(imei) || file_mac.equals(mac)) && (prefs_androidId.equals(androidId) || prefs_imei.equals(imei)
							|| prefs_mac.equals(mac))) {
						// Choose the earlier cached data
						if (file_cacheTime < prefs_cacheTime) {
							uniqueId = fileDeviceObj.optString("uniqid", "");
							saveToPreferences(context, fileString);
						}else {
							uniqueId = prefsDeviceObj.optString("uniqid", "");
							writeToStorage(context, prefString);
						}
						
					}else if(file_androidId.equals(androidId) || file_imei.equals(imei) || file_mac.equals(mac)) {
						// Cache from file is right, overwrite cache in prefs
						uniqueId = fileDeviceObj.optString("uniqid", "");
						// Only the file copy matches the device, so its string replaces the prefs
						// copy.
						saveToPreferences(context, fileString);
						
					}else if(prefs_androidId.equals(androidId) || prefs_imei.equals(imei) || prefs_mac.equals(mac)) {
						// Cache from prefs is right, overwrite cache in file
						uniqueId = prefsDeviceObj.optString("uniqid", "");
						writeToStorage(context, prefString);
						
					}else {
						// Can't approve any one, generate new key
						uniqueId = generateUniqueId(androidId, imei);
						
						// Neither copy matches any current device value, so both copies get a new
						// id.
						String cacheString = composeCacheJson();
						saveToPreferences(context, cacheString);
						writeToStorage(context, cacheString);
					}
					
				}
				
			} catch (JSONException e) {
				Logger.logError(TAG + " compareBothCache compare both cache data error:" + (e.getMessage() == null ? "" : e.getMessage()));
				// Either copy is not valid JSON, so the process starts over with a new id in both
				// places.
				uniqueId = generateUniqueId(androidId, imei);
				
				String cacheString = composeCacheJson();
				saveToPreferences(context, cacheString);
				writeToStorage(context, cacheString);
			}
		}

		return uniqueId;
	}
	
	/**
	 * Builds the stored JSON from the static fields plus the current time in milliseconds; returns
	 * "" if building fails, and saveToPreferences ignores an empty string.
	 */
	private static String composeCacheJson() {
		Long stamp = System.currentTimeMillis();
		String infoString = "";
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("anid", androidId);
			jsonObj.put("imei", imei);
			jsonObj.put("uniqid", uniqueId);
			jsonObj.put("mac", mac);
			jsonObj.put("time", stamp);
			infoString = jsonObj.toString();
			
		} catch (JSONException e) {
			Logger.logError(TAG + " composeJsonString " + TAG + " composeJsonString compose json string error:" + (e.getMessage() == null ? "" : e.getMessage()));
		}

		return infoString;
	}
	
	/**
	 * Returns the stored id only when the copy parses, its id is non-empty and at least one of
	 * anid, imei or mac equals the current value; otherwise returns "".
	 */
	private static String readUniqueIdFromCache(String cachedString) {
		String id = "";
		try {
			JSONObject jsonObj = new JSONObject(cachedString);

			String androidid = jsonObj.optString("anid", "");
			String deviceId = jsonObj.optString("imei", "");
			String mac_addr = jsonObj.optString("mac", "");
			String uuid = jsonObj.optString("uniqid", "");
			if (androidid.equals(androidId) || deviceId.equals(imei) || mac_addr.equals(mac)) {
				// pick one as the unique device uuid
				if (!TextUtils.isEmpty(uuid)) {
					id = uuid;
				}
			}

		} catch (JSONException e) {
			Logger.logError(TAG + " compareSingleCache cache data can not be changed to invalid json, error:" + (e.getMessage() != null ? e.getMessage() : ""));
		}

		return id;
	}
	
	/**
	 * An empty string is ignored, so a failed JSON build leaves the prefs copy as it was; commit
	 * writes synchronously.
	 */
	private void saveToPreferences(Context context, String infoString) {
		if (!TextUtils.isEmpty(infoString)) {
			if (prefs == null) {
				prefs = context.getSharedPreferences("coco_pref", Context.MODE_PRIVATE);
			}
			
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("cocouid", infoString);
			editor.commit();
		}
	}
	
	private String getIMEI(Context context) {
		String imei = "";
		// Without READ_PHONE_STATE the IMEI stays ""; getDeviceId may also return null, which
		// generateUniqueId treats as "".
		if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			if (manager != null) {
				try {
					imei = manager.getDeviceId();
				} catch (SecurityException e) { // from Android 10 only system apps may read it
				}
			} else {
				Logger.logError(TAG + " getIMEI get TELEPHONY_SERVICE failed.");
			}
		}
		return imei;
	}

	private String getMACAddress(Context context) {
		String macString = "";
		if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
			WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifiManager.getConnectionInfo();
			if (info != null) {
				String macs = info.getMacAddress();
				macString = macs != null ? macs : "";
			}
		}
		
		// Colons are removed, so "aa:bb:cc:11:22:33" becomes "aabbcc112233".
		macString = macString.replaceAll(":", "");
		return macString;
	}
	
	/**
	 * Reads the whole file byte by byte and decodes it with the platform default charset; returns
	 * "" if the file is missing or unreadable.
	 */
	private static String readFileText(File file) {
		String contentString = "";
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(file);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			while (true) {
				int ch;
				ch = inputStream.read();
				if (ch != -1) {
					bytes.write(ch);
				} else {
					break;
				}
			}
			contentString = new String(bytes.toByteArray());
		} catch(FileNotFoundException ex){
			Logger.logError(TAG + " readDeviceInfoFromFile " + "File:"+file.getName()+" not found");

		} catch (IOException e) {
			Logger.logError(TAG + " readDeviceInfoFromFile " + "IOException:"
					+ (TextUtils.isEmpty(e.getMessage()) ? "unknow exception" : e.getMessage()));

		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
					Logger.logError(TAG + " readDeviceInfoFromFile" + (TextUtils.isEmpty(e.getMessage()) ? "unknow exception" : e.getMessage()));
				}
			}
		}
		return contentString;
		
	}

	/**
	 * When external storage is mounted, tries each getDir folder in order and returns the first
	 * non-empty clog file; otherwise checks only the cache dir. Returns "" when no file has
	 * content.
	 */
	private String readFromStorageFile(Context context) {
		String fileString = "";
		String path = "";
		StringBuilder builder = new StringBuilder();
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			for (String dir : storageDirs) {
				// getDir creates the folder if needed and returns a folder private to the app, not
				// the public media folder of that name.
				String dirString = context.getDir(dir, Context.MODE_PRIVATE).getAbsolutePath();
				File checkFile = new File(builder.append(dirString).append("/clog").toString());
				// The builder is reset so the next path doesn't append to this one.
				builder.delete(0, builder.length());

				if (checkFile.exists()) {
					fileString = UniqueIdProvider.readFileText(checkFile);

					if (!TextUtils.isEmpty(fileString)) {
						return fileString;
					}
				}
			}
			
		} else {
			path = context.getCacheDir().getAbsolutePath();
			File checkFile = new File(builder.append(path).append("/clog").toString());
			builder.delete(0, builder.length());

			if (checkFile.exists()) {
				fileString = UniqueIdProvider.readFileText(checkFile);

				if (!TextUtils.isEmpty(fileString)) {
					return fileString;
				}

			}
		}

		return fileString;
	}
	
	/**
	 * Uses the same mount check as readFromStorageFile, so reads look where writes went, and
	 * writes every folder in the list.
	 */
	private void writeToStorage(Context context, String cacheString) {
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			for (String dir : storageDirs) {
				String dirString = context.getDir(dir, Context.MODE_PRIVATE).getAbsolutePath(); // the app's own folder: other apps can't read the ids
				UniqueIdProvider.writeDeviceInfoToFile(dirString, cacheString);
			}

		}else {
			String path = context.getCacheDir().getAbsolutePath();
			UniqueIdProvider.writeDeviceInfoToFile(path, cacheString);
		}

	}
	
	private static void writeDeviceInfoToFile(String path, String infoString) {
		File file = new File(path + "/" + "clog");

		// If the file can't be created, the method logs and returns, leaving that copy unwritten.
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				Logger.logDebug(TAG + " writeDeviceInfoToSDcard create new file failed.");
        		return;
			}
		}

		FileOutputStream outputStream = null;
		try {
			// Not opened in append mode, so the previous contents are replaced.
			outputStream = new FileOutputStream(file);
			outputStream.write(infoString.getBytes());

		} catch (Exception e) {
			Logger.logError(TAG + " writeDeviceInfoToSDcard write file failed.");
		} finally{
			if(outputStream != null) {
				try{
					outputStream.close();
				}catch(Exception e){
				}
			}
		}
	}
	
	/**
	 * The high 64 bits mix the two string hashes (the androidId hash shifted up 32 bits, OR'd with
	 * the imei hash); the low 64 bits are the current time, so each generation gives a different
	 * id even on the same device.
	 */
	private static String generateUniqueId(String androidId, String imei) {
		androidId = androidId == null ? "" : androidId; // null where the device has none
		imei = imei == null ? "" : imei;
		UUID uid = new UUID((long)androidId.hashCode() << 32 | imei.hashCode(), System.currentTimeMillis());
        String id = uid.toString();
        return id;
	}

}
