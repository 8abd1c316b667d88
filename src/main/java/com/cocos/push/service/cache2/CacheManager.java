/*
 * Stores the push service's local state as small text files under a joyCache/push tree. The root
 * is external storage when it is mounted and its directories can be made, and the app's private
 * files directory otherwise. Most records are JSON objects holding one array, "list" or "applist",
 * and each change loads the array, edits it in memory and rewrites the whole file. The server
 * list, the cached packages and the silent-notify set are '#'-separated plain text instead. Icons
 * go to an icon subdirectory, and pushed messages are handed to AppMsgCacheDao. Every call chooses
 * the root again, so a change in storage state can make a later read look under a different root
 * than an earlier write.
 */
package com.cocos.push.service.cache2;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import com.cocos.push.service.CCPushService;
import com.cocos.push.service.PushPackage;
import com.cocos.push.service.cache.AppMsgCacheDao;
import com.cocos.push.service.model.AppMsg;
import com.cocos.push.service.model.HeartBeatStrategy;
import com.cocos.push.service.model.LocalTimer;
import com.cocos.push.service.model.PushAppCredentials;
import com.cocos.push.service.model.PushItem;
import com.cocos.push.service.model.QuietTime;
import com.cocos.push.service.model.ServerAddress;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static. Only saveCachePackage and loadCachePackage are synchronized, on the
 * class object. Every other load, modify and write cycle here runs without a lock, so callers that
 * change the same file from several threads have to order those calls themselves.
 */
public final class CacheManager {
	
	public static volatile HashSet<String> cacheKeys = null;

	/**
	 * Reports whether external storage is mounted and has joyCache/push and joyCache/push/icon
	 * under it, creating any missing level. When the two deepest directories already exist, it
	 * returns true without walking the list.
	 */
	public static boolean checkSDCardDir() {
		
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return false;
		}
		
		try {
			String datadir = Environment.getExternalStorageDirectory().toString();
			String[] dirs = {"/joyCache", "/joyCache/push", "/joyCache/push/icon"};
			File dir = null;
			File pushDir = new File(datadir+"/joyCache/push");
			File pushIconDir = new File(datadir+"/joyCache/push/icon");
			if(pushDir.exists() && pushIconDir.exists()){
				return true;
			}
			// mkdirs also creates parents, and the three paths are walked in order to cover each
			// level. Its boolean result is not checked, so true is returned whenever no exception
			// is thrown.
			for (int i = 0; i < dirs.length; ++i) {
				dir = new File(datadir + dirs[i]);
				if (!dir.exists()) {
					dir.mkdirs();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Does the same directory check and creation as checkSDCardDir, but under the app's private
	 * files directory, where no mount state is checked.
	 */
	public static boolean checkAppDataDir(Context context) {
		
		try {
			File filesDir = context.getFilesDir();
			String datadir = filesDir.getAbsolutePath();
			String[] dirs = {"/joyCache", "/joyCache/push", "/joyCache/push/icon"};
			File dir = null;
			File pushDir = new File(datadir+"/joyCache/push");
			File pushIconDir = new File(datadir+"/joyCache/push/icon");
			if(pushDir.exists() && pushIconDir.exists()){
				return true;
			}
			for (int i = 0; i < dirs.length; ++i) {
				dir = new File(datadir + dirs[i]);
				if (!dir.exists()) {
					dir.mkdirs();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Chooses the root that every file path here is built on: external storage first, then the app
	 * files directory, and null when both checks fail. Because this runs on each call, a write and
	 * a later read can resolve to different roots if the mount state changes in between.
	 */
	public static String getCacheRootPath(Context context) {
		String path = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && checkSDCardDir()) {
			path = Environment.getExternalStorageDirectory().toString();
		} else if (checkAppDataDir(context)) {
			path = context.getFilesDir().getAbsolutePath();
		}
		return path;
	}

	/**
	 * Writes the servers as a repeated '#host;port', so hosts a:1 and b:2 give '#a;1#b;2'. A null
	 * or empty list returns false and leaves any existing file untouched.
	 */
	public static boolean saveServerList(Context context, List<ServerAddress> serverList){
		if(null == serverList || serverList.size() <= 0){
			return false;
		}
		try{
			StringBuilder totalBuilder = new StringBuilder();
			for(int i = 0; i < serverList.size(); i++){
				ServerAddress info = serverList.get(i);
				totalBuilder.append("#");
				totalBuilder.append(info.getHost());
				totalBuilder.append(";");
				totalBuilder.append(info.getPort());
			}
			if(TextUtils.isEmpty(totalBuilder)){
				return true;
			}else{
				String root = getCacheRootPath(context);
				boolean result = FileHelper.writeTextFile(context, totalBuilder.toString(), root + "/joyCache/push/serverList");
				return result;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Parses the file written by saveServerList. It picks the root inline, in the same order as
	 * getCacheRootPath.
	 */
	public static List<ServerAddress> readServerList(Context context){
		List<ServerAddress> list = new ArrayList<ServerAddress>();
		try{
			String rootPath = null;
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && checkSDCardDir()) {
				rootPath = Environment.getExternalStorageDirectory().toString();
			} else if (checkAppDataDir(context)) {
				rootPath = context.getFilesDir().getAbsolutePath();
			}
			String serverListTemp = FileHelper.readTextFile(rootPath+"/joyCache/push/serverList");
			if(!TextUtils.isEmpty(serverListTemp)){
				// Splitting '#a;1#b;2' on '#' gives '', 'a;1' and 'b;2'. The empty piece before
				// the first '#' is skipped below.
				String[] serverInfoArr = serverListTemp.split("#");
				for(String temp:serverInfoArr){
					if(TextUtils.isEmpty(temp)){
						continue;
					}
					String[] addrInfo = temp.split(";");
					// A piece without ';', or with a non-numeric port, throws here. That ends
					// parsing but keeps the servers already added.
					list.add(new ServerAddress(addrInfo[0], Integer.parseInt(addrInfo[1])));
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// When there is no file, an unreadable file or no valid entry, one fixed default host and
		// port is added. Callers therefore always get a list with at least one entry.
		if(list.size() == 0){
			list.add(new ServerAddress("203.0.113.10", 8091));
		}
		return list;
	}
	
	/**
	 * Stores interval, timeout and retrys as one JSON object. A null strategy writes nothing.
	 */
	public static void saveHeartBeatStrategy(Context context, HeartBeatStrategy strategy){
		if(null == strategy){
			return ;
		}
		String root = getCacheRootPath(context);
		try {
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("interval", strategy.getInterval());
			jsonObj.put("timeout", strategy.getTimeout());
			jsonObj.put("retrys", strategy.getRetrys());
			
			FileHelper.writeTextFile(context, jsonObj.toString(), root+"/joyCache/push/beatStrategy");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the stored strategy, or interval 300, timeout 10 and retrys 3 when the file is
	 * missing or any of the three keys cannot be read.
	 */
	public static HeartBeatStrategy readHeartBeatStrategy(Context context){
		HeartBeatStrategy strategy = new HeartBeatStrategy();
		try {
			String root = getCacheRootPath(context);
			try {
				String beatStrategyInfo = FileHelper.readTextFile(root+"/joyCache/push/beatStrategy");
				if(null != beatStrategyInfo){
					JSONObject jsonObj = new JSONObject(beatStrategyInfo);
					strategy.setInterval(jsonObj.getInt("interval"));
					strategy.setTimeout(jsonObj.getInt("timeout"));
					strategy.setRetrys(jsonObj.getInt("retrys"));
					// The early return happens only after all three getInt calls succeed. For
					// example, a file without retrys throws after interval was already set, falls
					// through, and all three fields are overwritten by the defaults below.
					return strategy;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		strategy.setInterval(300);
		strategy.setTimeout(10);
		strategy.setRetrys(3);
		return strategy;
	}
	
	/**
	 * Queues one pending register request per app id in appRegisterTask, stored as {list:[...]}.
	 * The caller's credentials object has its action set to register before validation, so it
	 * stays changed even when false is returned.
	 */
	public static boolean saveOneAppRegisterTask(Context context,PushAppCredentials credentials){
		credentials.setAction("register");
		if(!credentials.isValid()){
			return false;
		}
		// Unlike getCacheRootPath, this returns false at once when both storage checks fail.
		String root = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && checkSDCardDir()) {
			root = Environment.getExternalStorageDirectory().toString();
		} else if (checkAppDataDir(context)) {
			root = context.getFilesDir().getAbsolutePath();
		} else {
			return false;
		}
		try {
			String registerJsonStr = FileHelper.readTextFile(root+"/joyCache/push/appRegisterTask");
			if(!TextUtils.isEmpty(registerJsonStr)){
				try {
					JSONArray requestArray = null;
					JSONObject allRequestJson = new JSONObject(registerJsonStr);
					
					// A file that parses but has no list key gets a fresh array, so the new
					// request is still stored.
					if(allRequestJson.has("list")){
						requestArray = allRequestJson.getJSONArray("list");
					}else{
						requestArray = new JSONArray();
					}
					
					JSONObject tempObj;
					boolean isExistAppId = false;
					// Requests are keyed by app id alone. An existing request with the same id,
					// even with a different pkg, version or channel, makes this return true
					// without writing.
					for(int i = 0; i < requestArray.length(); i++){
						tempObj = requestArray.getJSONObject(i);
						if(tempObj.has("appid") && credentials.getAppId().equals(tempObj.getString("appid"))){
							isExistAppId = true;
							break;
						}
					}
					
					if(isExistAppId){
						return true;
					}
					
					JSONObject pushBaseObj = new JSONObject();
					pushBaseObj.put("appid", credentials.getAppId());
					pushBaseObj.put("pkg", credentials.getPkg());
					pushBaseObj.put("gamever", credentials.getGameVer());
					pushBaseObj.put("channel", credentials.getChannel());
					pushBaseObj.put("action", credentials.getAction());
					// New requests go at the end. readOneAppRegisterTask takes the last element,
					// so the most recently queued request is the one it returns.
					requestArray.put(pushBaseObj);
					allRequestJson.put("list", requestArray);
					FileHelper.writeTextFile(context, allRequestJson.toString(), root+"/joyCache/push/appRegisterTask");
					return true;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				try {
					JSONObject allRequestJson = new JSONObject();
					JSONArray requestArray = new JSONArray();
					JSONObject pushBaseObj = new JSONObject();
					pushBaseObj.put("appid", credentials.getAppId());
					pushBaseObj.put("pkg", credentials.getPkg());
					pushBaseObj.put("gamever", credentials.getGameVer());
					pushBaseObj.put("channel", credentials.getChannel());
					pushBaseObj.put("action", credentials.getAction());
					requestArray.put(pushBaseObj);
					allRequestJson.put("list", requestArray);
					
					FileHelper.writeTextFile(context, allRequestJson.toString(), root+"/joyCache/push/appRegisterTask");
					return true;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	
	/**
	 * Removes the app id's register request under both roots, not only the active one, so a copy
	 * left on the other storage is cleared too. An empty id returns false. The per-path helper
	 * returns true on every path, so the result is true whenever at least one of the two directory
	 * checks succeeds.
	 */
	public static boolean removeOneAppRegisterTask(Context context,String appId){
		boolean result1 = false;
		boolean result2 = false;
		if(!TextUtils.isEmpty(appId) ){
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && checkSDCardDir()) {
				result1 = removeOneAppRegisterTaskFromPath(context,appId,Environment.getExternalStorageDirectory().toString());
			}
			if (checkAppDataDir(context)) {
				result2 = removeOneAppRegisterTaskFromPath(context,appId,context.getFilesDir().getAbsolutePath());
			}
		}
		if (result1 || result2) {
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Rewrites the file without the entries whose appid equals the given id, and only when at
	 * least one was found, so an unknown id leaves the file untouched. An entry without appid
	 * makes getString throw, which ends the method before any rewrite.
	 */
	private static boolean removeOneAppRegisterTaskFromPath(Context context,String appId,String root){
		boolean isFound = false;
		try {
			String appRegisterTaskJson = FileHelper.readTextFile(root+"/joyCache/push/appRegisterTask");
			if(!TextUtils.isEmpty(appRegisterTaskJson)){
				try {
					JSONObject allRequestJson = new JSONObject(appRegisterTaskJson);
					JSONArray requestArray = allRequestJson.getJSONArray("list");
					
					JSONObject tempObj;
					JSONArray newRequestArray = new JSONArray();
					if(null != requestArray && requestArray.length()>0){
						for(int i = 0; i < requestArray.length(); i++){
							tempObj = requestArray.getJSONObject(i);
							// Every matching entry is dropped, not just the first.
							if(appId.equals(tempObj.getString("appid"))){
								isFound = true;
							}else{
								newRequestArray.put(tempObj);
							}
						}
						
						if(isFound){
							allRequestJson.remove("list");
							allRequestJson.put("list", newRequestArray);
							FileHelper.writeTextFile(context, allRequestJson.toString(), root+"/joyCache/push/appRegisterTask");
						}
						return true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	/**
	 * Returns the last queued register request, with missing fields read as empty strings. It
	 * returns null when no root is usable, the file is empty, or its list is empty or cannot be
	 * read.
	 */
	public static PushAppCredentials readOneAppRegisterTask(Context context){
		PushAppCredentials credentials = null;
		String root = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && checkSDCardDir()) {
			root = Environment.getExternalStorageDirectory().toString();
		} else if (checkAppDataDir(context)) {
			root = context.getFilesDir().getAbsolutePath();
		} else {
			return credentials;
		}
		try {
			String registerJsonStr = FileHelper.readTextFile(root+"/joyCache/push/appRegisterTask");
			if(!TextUtils.isEmpty(registerJsonStr)){
				try {
					JSONObject allRequestJson = new JSONObject(registerJsonStr);
					JSONArray requestArray = allRequestJson.getJSONArray("list");
					if(null != requestArray && requestArray.length()>0){
						JSONObject tempObj = (JSONObject) requestArray.get(requestArray.length()-1);
						credentials = new PushAppCredentials();
						credentials.setAppId(tempObj.has("appid") ? tempObj.getString("appid") : "");
						credentials.setPkg(tempObj.has("pkg") ? tempObj.getString("pkg") : "");
						credentials.setGameVer(tempObj.has("gamever") ? tempObj.getString("gamever") : "");
						credentials.setChannel(tempObj.has("channel") ? tempObj.getString("channel") : "");
						credentials.setAction(tempObj.has("action") ? tempObj.getString("action") : "");
					}
				} catch (JSONException e) {
					// A file without a list key makes getJSONArray throw, so any partly built
					// result is discarded here too.
					credentials = null;
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return credentials;
	}
	
	/**
	 * Returns the first queued request whose appid matches, or null. A null appId throws inside
	 * the loop; the outer handler catches it and null is returned.
	 */
	public static PushAppCredentials readOneAppRegisterTaskById(Context context, String appId){
		PushAppCredentials credentials = null;
		String root = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && checkSDCardDir()) {
			root = Environment.getExternalStorageDirectory().toString();
		} else if (checkAppDataDir(context)) {
			root = context.getFilesDir().getAbsolutePath();
		} else {
			return credentials;
		}
		try {
			String registerJsonStr = FileHelper.readTextFile(root+"/joyCache/push/appRegisterTask");
			if(!TextUtils.isEmpty(registerJsonStr)){
				try {
					JSONObject allRequestJson = new JSONObject(registerJsonStr);
					JSONArray requestArray = allRequestJson.getJSONArray("list");
					if(null != requestArray && requestArray.length()>0){
						JSONObject tempObj;
						for(int i = 0; i < requestArray.length(); i++){
							tempObj = requestArray.getJSONObject(i);
							if(tempObj.has("appid") && appId.equals(tempObj.getString("appid"))){
								credentials = new PushAppCredentials();
								credentials.setAppId(tempObj.has("appid") ? tempObj.getString("appid") : "");
								credentials.setPkg(tempObj.has("pkg") ? tempObj.getString("pkg") : "");
								credentials.setGameVer(tempObj.has("gamever") ? tempObj.getString("gamever") : "");
								credentials.setChannel(tempObj.has("channel") ? tempObj.getString("channel") : "");
								credentials.setAction(tempObj.has("action") ? tempObj.getString("action") : "");
								break;
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return credentials;
	}

	/**
	 * Queues one device submit per app id in deviceSubmitTask, stored as {applist:[...]} with
	 * appid, pkg, gamever, channel and ver. An invalid item is refused with false before any
	 * storage check.
	 */
	public static boolean saveOneDeviceSubmitTask(Context context,PushItem info){
		if(!info.isValid()) {
			return false;
		}
		String root = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && checkSDCardDir()) {
			root = Environment.getExternalStorageDirectory().toString();
		} else if (checkAppDataDir(context)) {
			root = context.getFilesDir().getAbsolutePath();
		} else {
			return false;
		}
		try {
			String deviceSubmitTaskJson = FileHelper.readTextFile(root+"/joyCache/push/deviceSubmitTask");
			if(!TextUtils.isEmpty(deviceSubmitTaskJson)){
				try {
					JSONObject allRequestJson = new JSONObject(deviceSubmitTaskJson);
					// Unlike the register queue, a file that parses but has no applist throws
					// here. The method then returns false without adding the item.
					JSONArray requestArray = allRequestJson.getJSONArray("applist");
					JSONObject tempObj;
					boolean isExistAppId = false;
					for(int i = 0; i < requestArray.length(); i++){
						tempObj = requestArray.getJSONObject(i);
						// As in the register queue, only the app id is compared. A second submit
						// for the same id with another ver returns true and is not stored.
						if(tempObj.has("appid") && info.getAppId().equals(tempObj.getString("appid"))){
							isExistAppId = true;
							break;
						}
					}
					
					if(isExistAppId){
						return true;
					}else{
						JSONObject pushObj = new JSONObject();
						pushObj.put("appid", info.getAppId());
						pushObj.put("pkg", info.getPkg());
						pushObj.put("gamever", info.getGameVer());
						pushObj.put("channel", info.getChannel());
						pushObj.put("ver", info.getVer());
						requestArray.put(pushObj);
						
						allRequestJson.put("applist", requestArray);
						FileHelper.writeTextFile(context, allRequestJson.toString(), root+"/joyCache/push/deviceSubmitTask");
						return true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				JSONObject allRequestJson;
				try {
					allRequestJson = new JSONObject();
					JSONArray appArray = new JSONArray();
					JSONObject pushObj = new JSONObject();
					pushObj.put("appid", info.getAppId());
					pushObj.put("pkg", info.getPkg());
					pushObj.put("gamever", info.getGameVer());
					pushObj.put("channel", info.getChannel());
					pushObj.put("ver", info.getVer());
					appArray.put(pushObj);
					allRequestJson.put("applist", appArray);
					FileHelper.writeTextFile(context, allRequestJson.toString(), root+"/joyCache/push/deviceSubmitTask");
					return true;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Removes the app id from the submit queue under both roots. Unlike removeOneAppRegisterTask,
	 * an empty id counts as success here. The result is true when either root reports success.
	 */
	public static boolean removeOneDeviceSubmitTask(Context context,String appId){
		if(TextUtils.isEmpty(appId)){
			return true;
		}
		boolean result1 = false;
		boolean result2 = false;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && checkSDCardDir()) {
			result1 = removeOneDeviceSubmitTaskFromPath(context,appId,Environment.getExternalStorageDirectory().toString());
		}
		if (checkAppDataDir(context)) {
			result2 = removeOneDeviceSubmitTaskFromPath(context,appId,context.getFilesDir().getAbsolutePath());
		}
		if (result1 || result2) {
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Returns the write result when an entry was removed and true when the id was not present. It
	 * returns false when the file is missing or empty, cannot be parsed, lacks applist or holds an
	 * empty list.
	 */
	private static boolean removeOneDeviceSubmitTaskFromPath(Context context,String appId,String root){
		boolean result = false;
		boolean isFound = false;
		if(TextUtils.isEmpty(appId)){
			return true;
		}
		try {
			String deviceSubmitTaskJson = FileHelper.readTextFile(root+"/joyCache/push/deviceSubmitTask");
			if(!TextUtils.isEmpty(deviceSubmitTaskJson)){
				try {
					JSONObject allRequestJson = new JSONObject(deviceSubmitTaskJson);
					JSONArray requestArray = allRequestJson.getJSONArray("applist");
					if(null != requestArray&& requestArray.length() > 0){
						JSONObject tempObj;
						JSONArray newRequestArray = new JSONArray();
						for(int i = 0; i < requestArray.length(); i++){
							tempObj = requestArray.getJSONObject(i);
							if(tempObj.has("appid") && appId.equals(tempObj.getString("appid"))){
								isFound = true;
							}else{
								newRequestArray.put(tempObj);
							}
						}
		
						if(isFound){
							allRequestJson.remove("applist");
							allRequestJson.put("applist", newRequestArray);
							return FileHelper.writeTextFile(context, allRequestJson.toString(), root+"/joyCache/push/deviceSubmitTask");
						}else{
							return true;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns the submit queue's file text unchanged for the caller to send. It does so only when
	 * the text parses and applist has at least one entry; otherwise it returns null.
	 */
	public static String readDeviceSubmitTask(Context context){
		String deviceSubmitTaskJson = null;
		String ret = null;
		String root = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && checkSDCardDir()) {
			root = Environment.getExternalStorageDirectory().toString();
		} else if (checkAppDataDir(context)) {
			root = context.getFilesDir().getAbsolutePath();
		} else {
			return ret;
		}
		try {
			deviceSubmitTaskJson = FileHelper.readTextFile(root+"/joyCache/push/deviceSubmitTask");
			if (!TextUtils.isEmpty(deviceSubmitTaskJson)) {
				try {
					JSONObject allRequestJson = new JSONObject(deviceSubmitTaskJson);
					JSONArray requestArray = allRequestJson.getJSONArray("applist");
					if(null != requestArray && requestArray.length() > 0){
						ret = deviceSubmitTaskJson;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	// cachePackage
	public synchronized static void saveCachePackage(Context context, ArrayList<PushPackage> list){
		// Replaces the file with the whole pending package list, each entry written as id;data and
		// the entries joined by '#'. For example, ids 7 and 9 with data {a} and {b} give
		// 7;{a}#9;{b}. A null or empty list writes an empty text, which clears the cache.
		String root = getCacheRootPath(context);
		StringBuilder builder = new StringBuilder();
		if(null != list && list.size()>0){
			for (int i=0;i<list.size();i++){
				PushPackage item = list.get(i);
				builder.append("#");
				builder.append(item.getMsgId());
				builder.append(";");
				builder.append(item.getData().replace("#", "\\u0023")); // '#' parts the entries; the JSON data means the same with it escaped
			}
		}
		
		try {
			if(builder.length() > 0) {
				// Dropping the first separator makes the file start with an id. loadCachePackage
				// skips empty pieces, so the text reads back the same with or without the leading
				// '#'.
				builder.deleteCharAt(0);
			}
			// Any exception from the write is swallowed, with no log and no result returned.
			FileHelper.writeTextFile(context, builder.toString(), root+"/joyCache/push/cachePackage");
		} catch (Exception e) {
		}
	}
	
	/**
	 * Rebuilds the PushPackage objects in stored order. Each gets a new sequence number from
	 * CCPushService.nextSeq, since no sequence is written to the file. This method and
	 * saveCachePackage lock the same class object, so neither runs while the other is partway
	 * through.
	 */
	public synchronized static ArrayList<PushPackage> loadCachePackage(Context context){
		ArrayList<PushPackage> pool = new ArrayList<PushPackage>();
		String root = getCacheRootPath(context);
		try {
			String cacheInfo = FileHelper.readTextFile(root+"/joyCache/push/cachePackage");
			if(!TextUtils.isEmpty(cacheInfo)){
				String[] cacheInfoArr = cacheInfo.split("#");
				for(String temp:cacheInfoArr){
					if(TextUtils.isEmpty(temp)){
						continue;
					}
					// The limit of 2 splits only at the first ';', so data that contains ';' stays
					// whole: '7;{a;b}' gives id 7 and data {a;b}. A non-numeric id throws, and
					// loading ends with the items read so far.
					String[] itemInfo = temp.split(";", 2);
					PushPackage item = new PushPackage(Integer.parseInt(itemInfo[0]), itemInfo[1]);
					item.setSeq(CCPushService.nextSeq());
					pool.add(item);
				}
			}
		} catch (Exception e) {
		}
		return pool;
	}

	// localTimer
	public static boolean saveOneLocalTimerInCache(Context context, LocalTimer localTimer){
		// Adds one timer to the localTimer file unless an equal one, as judged by
		// isSameLocalTimer, is already stored, then rewrites the full list. It returns true for a
		// duplicate and the write result otherwise. A null timer, no usable root or a JSON error
		// gives false.
		if(null == localTimer) {
			return false;
		}
		
		String root = getCacheRootPath(context);
		if(TextUtils.isEmpty(root)){
			return false;
		}
		
		// The list is loaded from the file on every call, so the file is the only state; nothing
		// is kept between calls.
		ArrayList<LocalTimer> allLocalTimer = loadLocalTimers(context);
		
		if(allLocalTimer.size() > 0){
			boolean isExist = false;
			LocalTimer tempLocalTimer;
			for(int index = 0; index < allLocalTimer.size(); index++){
				tempLocalTimer = allLocalTimer.get(index);
				if(isSameLocalTimer(tempLocalTimer, localTimer)){
					isExist = true;
					break;
				}
			}
			
			if(isExist){
				return true;
			}else{
				allLocalTimer.add(localTimer);
			}
		}else{
			allLocalTimer.add(localTimer);
		}
		
		try {
			JSONObject jsonAll = new JSONObject();
			JSONArray jArray = new JSONArray();
			LocalTimer temp = null;
			for (int index = 0; index < allLocalTimer.size(); index++) {
				temp = allLocalTimer.get(index);
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("time", temp.getTime());
				
				// customParam is read in its own try, so a getter that throws stores an empty
				// string instead of losing the whole timer.
				String customParam = "";
				try {
					customParam = temp.getCustomParam();
				} catch (Exception e) {
					e.printStackTrace();
				}
				jsonObj.put("timeoutAvailable",  temp.isTimeoutAvailable());
				jsonObj.put("customParam", customParam);
				jsonObj.put("gamePkg", temp.getGamePkg());
				jsonObj.put("notifyText", temp.getNotifyText());
				jsonObj.put("notifyTitle", temp.getNotifyTitle());
				
				jArray.put(jsonObj);
			}
			jsonAll.put("list", jArray);
			boolean result = FileHelper.writeTextFile(context, jsonAll.toString(), root+"/joyCache/push/localTimer");
			
			allLocalTimer.clear();
			return result;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Deletes only the first stored timer equal to the given one and rewrites the rest. An empty
	 * store or no match returns true without writing.
	 */
	public static boolean delOneLocalTimerFromCache(Context context, LocalTimer localTimer){
		if(null == localTimer) {
			return false;
		}
		
		String root = getCacheRootPath(context);
		if(TextUtils.isEmpty(root)){
			return false;
		}
		
		ArrayList<LocalTimer> allLocalTimer = loadLocalTimers(context);
		
		if(allLocalTimer.size() > 0){
			boolean isExist = false;
			int removePosition = 0;
			LocalTimer tempLocalTimer;
			for(int index = 0; index < allLocalTimer.size(); index++){
				tempLocalTimer = allLocalTimer.get(index);
				if(isSameLocalTimer(tempLocalTimer, localTimer)){
					isExist = true;
					removePosition = index;
					break;
				}
			}
			
			if(isExist){
				allLocalTimer.remove(removePosition);
				
				try {
					JSONObject jsonAll = new JSONObject();
					JSONArray jArray = new JSONArray();
					LocalTimer temp = null;
					for (int index = 0; index < allLocalTimer.size(); index++) {
						temp = allLocalTimer.get(index);
						JSONObject jsonObj = new JSONObject();
						jsonObj.put("time", temp.getTime());
						
						String customParam = "";
						try {
							customParam = temp.getCustomParam();
						} catch (Exception e) {
							e.printStackTrace();
						}
						jsonObj.put("customParam", customParam);
						jsonObj.put("gamePkg", temp.getGamePkg());
						jsonObj.put("timeoutAvailable",  temp.isTimeoutAvailable());
						jsonObj.put("notifyText", temp.getNotifyText());
						jsonObj.put("notifyTitle", temp.getNotifyTitle());
						
						jArray.put(jsonObj);
					}
					
					jsonAll.put("list", jArray);
					boolean result = FileHelper.writeTextFile(context, jsonAll.toString(), root+"/joyCache/push/localTimer");
					
					allLocalTimer.clear();
					return result;
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return false;
			}else{
				return true;
			}
		}
		return true;
	}

	/**
	 * Drops every timer whose gamePkg equals pkgName, and writes the file only if at least one was
	 * dropped. For example, three timers of which two belong to the package leave one entry
	 * written. An empty pkgName returns true at once.
	 */
	public static boolean delAllLocalTimerFromCache(Context context, String pkgName){
		boolean result = false;
		if(TextUtils.isEmpty(pkgName)) {
			return true;
		}
		
		String root = getCacheRootPath(context);
		if(TextUtils.isEmpty(root)){
			return false;
		}
		
		ArrayList<LocalTimer> allLocalTimer = loadLocalTimers(context);
		
		if(allLocalTimer.size() > 0){
			LocalTimer tempLocalTimer;
			ArrayList<LocalTimer> tempAllLocalTimer = new ArrayList<LocalTimer>();

			for(int index = 0; index < allLocalTimer.size(); index++){
				tempLocalTimer = allLocalTimer.get(index);
				if(pkgName.equals(tempLocalTimer.getGamePkg())){
					continue;
				} else{
					tempAllLocalTimer.add(tempLocalTimer);
				}
			}
			// Comparing the two sizes shows whether anything was filtered out, so the file is not
			// rewritten when nothing changed.
			if(allLocalTimer.size() > tempAllLocalTimer.size()) {
				try {
					JSONObject jsonAll = new JSONObject();
					JSONArray jArray = new JSONArray();
					LocalTimer temp = null;
					for (int index = 0; index < tempAllLocalTimer.size(); index++) {
						temp = tempAllLocalTimer.get(index);
						JSONObject jsonObj = new JSONObject();
						jsonObj.put("time", temp.getTime());
						
						String customParam = "";
						try {
							customParam = temp.getCustomParam();
						} catch (Exception e) {
							e.printStackTrace();
						}
						jsonObj.put("customParam", customParam);
						jsonObj.put("gamePkg", temp.getGamePkg());
						jsonObj.put("timeoutAvailable", temp.isTimeoutAvailable());
						jsonObj.put("notifyText", temp.getNotifyText());
						jsonObj.put("notifyTitle", temp.getNotifyTitle());
						
						jArray.put(jsonObj);
					}
					
					jsonAll.put("list", jArray);
					result = FileHelper.writeTextFile(context, jsonAll.toString(), root+"/joyCache/push/localTimer");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				result = true;
			}
			tempAllLocalTimer.clear();
		} else {
			result = true;
		}
		allLocalTimer.clear();
		return result;
	}
	
	/**
	 * Parses the localTimer file into timers. Missing strings become empty, a missing
	 * timeoutAvailable becomes false and a missing time becomes 0. On any failure it logs and
	 * returns the timers parsed so far; the list is never null.
	 */
	public static ArrayList<LocalTimer> loadLocalTimers(Context context){
		ArrayList<LocalTimer> allLocalTimer = new ArrayList<LocalTimer>();
		String root = getCacheRootPath(context);
		if(TextUtils.isEmpty(root)){
			return allLocalTimer;
		}
				
		try {
			String localTimerJson = FileHelper.readTextFile(root+"/joyCache/push/localTimer");
			if(!TextUtils.isEmpty(localTimerJson)){
				JSONObject allLocalTimerJson = new JSONObject(localTimerJson);
				if(allLocalTimerJson.has("list")){
					JSONArray localTimerArray = allLocalTimerJson.getJSONArray("list");
					if(null != localTimerArray && localTimerArray.length()>0){
						LocalTimer tempLocalTimer;
						JSONObject tempObj;
						for(int i = 0; i < localTimerArray.length(); i++){
							tempObj = localTimerArray.getJSONObject(i);
							tempLocalTimer = new LocalTimer();
							tempLocalTimer.setCustomParam(tempObj.has("customParam") ? tempObj.getString("customParam") : "");
							
							tempLocalTimer.setGamePkg(tempObj.has("gamePkg") ? tempObj.getString("gamePkg") : "");
							tempLocalTimer.setTimeoutAvailable(tempObj.has("timeoutAvailable") ? tempObj.getBoolean("timeoutAvailable") : false);
							tempLocalTimer.setNotifyText(tempObj.has("notifyText")?tempObj.getString("notifyText"):"");
							tempLocalTimer.setNotifyTitle(tempObj.has("notifyTitle")?tempObj.getString("notifyTitle"):"");							
							
							long moduleTime = tempObj.has("time") ? tempObj.getLong("time") : 0;
							tempLocalTimer.setTime(moduleTime);
							
							allLocalTimer.add(tempLocalTimer);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return allLocalTimer;
	}
	
	/**
	 * Two timers match when their time and gamePkg are equal and customParam, notifyTitle and
	 * notifyText are each both null or equal. A null gamePkg on the first timer never matches, not
	 * even another null. For example, time 1000 with pkg p and null strings matches another timer
	 * with exactly those values.
	 */
	private static boolean isSameLocalTimer(LocalTimer first, LocalTimer second){
		boolean result = false;
		if(first != null && second != null && first.getTime() == second.getTime() 
			&& first.getGamePkg() != null &&first.getGamePkg().equals(second.getGamePkg())
			&& (
				(first.getCustomParam() == null && second.getCustomParam() == null) || 
				(first.getCustomParam() != null && first.getCustomParam().equals(second.getCustomParam()))
				)
		     && (
				(first.getNotifyTitle() == null && second.getNotifyTitle() == null) || 
				(first.getNotifyTitle() != null && first.getNotifyTitle().equals(second.getNotifyTitle()))
		        )
		     && (
				(first.getNotifyText() == null && second.getNotifyText() == null) || 
				(first.getNotifyText() != null && first.getNotifyText().equals(second.getNotifyText()))
		        )) {
			result = true;
		}
		return result;
	}
	
	// app register success
	
	public static boolean saveOneSuccessAppRegisterInCache(Context context, PushAppCredentials info){
		// Records one successfully registered app in appRegisterSuccess and skips an exact
		// five-field duplicate. isSameAppRegister needs every field of info to be non-null, so an
		// info with a null field is never seen as a duplicate and is appended on every call.
		if(null == info) {
			return false;
		}
		
		String root = getCacheRootPath(context);
		if(TextUtils.isEmpty(root)){
			return false;
		}
		
		ArrayList<PushAppCredentials> allAppRegisters = loadSuccessAppRegisters(context);
		
		if(allAppRegisters.size() > 0){
			boolean isExist = false;
			PushAppCredentials tempAppRegister;
			for(int index = 0; index < allAppRegisters.size(); index++){
				tempAppRegister = allAppRegisters.get(index);
				if(isSameAppRegister(info, tempAppRegister)){
					isExist = true;
					break;
				}
			}
			
			if(isExist){
				return true;
			}else{
				allAppRegisters.add(info);
			}
		}else{
			allAppRegisters.add(info);
		}
		
		try {
			JSONObject jsonAll = new JSONObject();
			JSONArray jArray = new JSONArray();
			PushAppCredentials temp = null;
			for (int index = 0; index < allAppRegisters.size(); index++) {
				temp = allAppRegisters.get(index);
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("appid", temp.getAppId());
				jsonObj.put("pkg", temp.getPkg());
				
				jsonObj.put("gamever", temp.getGameVer());
				jsonObj.put("channel", temp.getChannel());
				jsonObj.put("action", temp.getAction());
				
				jArray.put(jsonObj);
			}
			
			jsonAll.put("list", jArray);
			boolean result = FileHelper.writeTextFile(context, jsonAll.toString(), root+"/joyCache/push/appRegisterSuccess");
			
			allAppRegisters.clear();
			return result;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Reads the success list. Missing fields are stored as null rather than empty, and such
	 * records never match when passed as the second argument of isSameAppRegister.
	 */
	private static ArrayList<PushAppCredentials> loadSuccessAppRegisters(Context context){
		ArrayList<PushAppCredentials> allAppRegisters = new ArrayList<PushAppCredentials>();
		String root = getCacheRootPath(context);
		if(TextUtils.isEmpty(root)){
			return allAppRegisters;
		}
				
		try {
			String appRegisterJson = FileHelper.readTextFile(root+"/joyCache/push/appRegisterSuccess");
			if(!TextUtils.isEmpty(appRegisterJson)){
				JSONObject allAppRegisterJson = new JSONObject(appRegisterJson);
				if(allAppRegisterJson.has("list")){
					JSONArray appRegisterArray = allAppRegisterJson.getJSONArray("list");
					if(null != appRegisterArray && appRegisterArray.length()>0){
						PushAppCredentials tempAppRegisterInfo;
						JSONObject tempObj;
						for(int i = 0; i < appRegisterArray.length(); i++){
							tempObj = appRegisterArray.getJSONObject(i);
							tempAppRegisterInfo = new PushAppCredentials();
							tempAppRegisterInfo.setAppId(tempObj.has("appid") ? tempObj.getString("appid") : null);
							tempAppRegisterInfo.setPkg(tempObj.has("pkg") ? tempObj.getString("pkg") : null);
							
							tempAppRegisterInfo.setGameVer(tempObj.has("gamever") ? tempObj.getString("gamever") : null);
							tempAppRegisterInfo.setChannel(tempObj.has("channel") ? tempObj.getString("channel") : null);
							tempAppRegisterInfo.setAction(tempObj.has("action") ? tempObj.getString("action") : null);

							allAppRegisters.add(tempAppRegisterInfo);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return allAppRegisters;
	}
	
	/**
	 * Answers whether an identical register, with all five fields equal, is on record. It parses
	 * the same file as loadSuccessAppRegisters but stops at the first match. A missing root, file
	 * or list gives false.
	 */
	public static boolean hasSuccessAppRegister(Context context, PushAppCredentials info){
		String root = getCacheRootPath(context);
		if(TextUtils.isEmpty(root)){
			return false;
		}
		
		try {
			String appRegisterJson = FileHelper.readTextFile(root+"/joyCache/push/appRegisterSuccess");
			if(!TextUtils.isEmpty(appRegisterJson)){
				JSONObject allAppRegisterJson = new JSONObject(appRegisterJson);
				if(allAppRegisterJson.has("list")){
					JSONArray appRegisterArray = allAppRegisterJson.getJSONArray("list");
					if(null != appRegisterArray && appRegisterArray.length()>0){
						PushAppCredentials tempAppRegisterInfo;
						JSONObject tempObj;
						for(int i = 0; i < appRegisterArray.length(); i++){
							tempObj = appRegisterArray.getJSONObject(i);
							tempAppRegisterInfo = new PushAppCredentials();
							tempAppRegisterInfo.setAppId(tempObj.has("appid") ? tempObj.getString("appid") : null);
							tempAppRegisterInfo.setPkg(tempObj.has("pkg") ? tempObj.getString("pkg") : null);
							
							tempAppRegisterInfo.setGameVer(tempObj.has("gamever") ? tempObj.getString("gamever") : null);
							tempAppRegisterInfo.setChannel(tempObj.has("channel") ? tempObj.getString("channel") : null);
							tempAppRegisterInfo.setAction(tempObj.has("action") ? tempObj.getString("action") : null);

							if(isSameAppRegister(info, tempAppRegisterInfo)) {
								return true;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * appid, pkg, gamever, channel and action must each be non-null in first and equal to the same
	 * field of second. The argument order matters for nulls: a null field in first always gives
	 * false, while a null in second only fails that equals.
	 */
	private static boolean isSameAppRegister(PushAppCredentials first, PushAppCredentials second){
		boolean result = false;
		if(first != null && second != null 
		&& (first.getAppId() != null) && first.getAppId().equals(second.getAppId())
		&& (first.getPkg() != null) &&first.getPkg().equals(second.getPkg())
		&& (first.getGameVer() != null) && first.getGameVer().equals(second.getGameVer())
		&& (first.getChannel() != null) && first.getChannel().equals(second.getChannel())
		&& (first.getAction() != null) && first.getAction().equals(second.getAction())) {
			result = true;
		}
		return result;
	}
	
	// device submit success
	
	public static boolean saveOneSuccessDeviceSubmitInCache(Context context, PushItem info){
		// Stores a successful device submit and replaces any record that isSameDeviceSubmit finds
		// equal. The old entry is removed and the new one added at the end, so its submitTime,
		// taken from getTime, is refreshed. hasRecentSuccessDeviceSubmit measures against that
		// time.
		if(null == info) {
			return false;
		}
		
		String root = getCacheRootPath(context);
		if(TextUtils.isEmpty(root)){
			return false;
		}
		
		ArrayList<PushItem> allDeviceSubmits = loadSuccessDeviceSubmits(context);
		
		if(allDeviceSubmits.size() > 0){
			int existPosition = -1;
			PushItem tempDeviceSubmit;
			for(int index = 0; index < allDeviceSubmits.size(); index++){
				tempDeviceSubmit = allDeviceSubmits.get(index);
				if(isSameDeviceSubmit(info, tempDeviceSubmit)){
					existPosition = index;
					break;
				}
			}
			
			if(existPosition != -1){
				allDeviceSubmits.remove(existPosition);
				allDeviceSubmits.add(info);
			}else{
				allDeviceSubmits.add(info);
			}
		}else{
			allDeviceSubmits.add(info);
		}
		
		try {
			JSONObject jsonAll = new JSONObject();
			JSONArray jArray = new JSONArray();
			PushItem temp = null;
			for (int index = 0; index < allDeviceSubmits.size(); index++) {
				temp = allDeviceSubmits.get(index);
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("appid", temp.getAppId());
				jsonObj.put("pkg", temp.getPkg());
				
				jsonObj.put("gamever", temp.getGameVer());
				jsonObj.put("channel", temp.getChannel());
				jsonObj.put("ver", temp.getVer());
				jsonObj.put("submitTime", temp.getTime());
				
				jArray.put(jsonObj);
			}
			
			jsonAll.put("list", jArray);
			boolean result = FileHelper.writeTextFile(context, jsonAll.toString(), root+"/joyCache/push/deviceSubmitSuccess");
			
			allDeviceSubmits.clear();
			return result;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Parses deviceSubmitSuccess into PushItems, with null for missing fields including
	 * submitTime. As in the other loaders, a failure returns the entries read so far.
	 */
	private static ArrayList<PushItem> loadSuccessDeviceSubmits(Context context){
		ArrayList<PushItem> allDeviceSubmits = new ArrayList<PushItem>();
		String root = getCacheRootPath(context);
		if(TextUtils.isEmpty(root)){
			return allDeviceSubmits;
		}
				
		try {
			String deviceSubmitJson = FileHelper.readTextFile(root+"/joyCache/push/deviceSubmitSuccess");
			if(!TextUtils.isEmpty(deviceSubmitJson)){
				JSONObject allDeviceSubmitJson = new JSONObject(deviceSubmitJson);
				if(allDeviceSubmitJson.has("list")){
					JSONArray deviceSubmitArray = allDeviceSubmitJson.getJSONArray("list");
					if(null != deviceSubmitArray && deviceSubmitArray.length()>0){
						PushItem tempDeviceSubmit;
						JSONObject tempObj;
						for(int i = 0; i < deviceSubmitArray.length(); i++){
							tempObj = deviceSubmitArray.getJSONObject(i);
							tempDeviceSubmit = new PushItem();
							tempDeviceSubmit.setAppId(tempObj.has("appid") ? tempObj.getString("appid") : null);
							tempDeviceSubmit.setPkg(tempObj.has("pkg") ? tempObj.getString("pkg") : null);
							
							tempDeviceSubmit.setGameVer(tempObj.has("gamever") ? tempObj.getString("gamever") : null);
							tempDeviceSubmit.setChannel(tempObj.has("channel") ? tempObj.getString("channel") : null);
							tempDeviceSubmit.setVer(tempObj.has("ver") ? tempObj.getString("ver") : null);
							
							Long submitTime = tempObj.has("submitTime") ? tempObj.getLong("submitTime") : null;
							tempDeviceSubmit.setTime(submitTime);

							allDeviceSubmits.add(tempDeviceSubmit);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return allDeviceSubmits;
	}

	// true only if a matching submit was saved less than three days ago
	public static boolean hasRecentSuccessDeviceSubmit(Context context, PushItem info){
		// Only the first stored record equal to info decides the answer; later records are not
		// looked at.
		String root = getCacheRootPath(context);
		if(TextUtils.isEmpty(root)){
			return false;
		}
		
		try {
			String deviceSubmitJson = FileHelper.readTextFile(root+"/joyCache/push/deviceSubmitSuccess");
			if(!TextUtils.isEmpty(deviceSubmitJson)){
				JSONObject allDeviceSubmitJson = new JSONObject(deviceSubmitJson);
				if(allDeviceSubmitJson.has("list")){
					JSONArray deviceSubmitArray = allDeviceSubmitJson.getJSONArray("list");
					if(null != deviceSubmitArray && deviceSubmitArray.length()>0){
						PushItem tempDeviceSubmit;
						JSONObject tempObj;
						for(int i = 0; i < deviceSubmitArray.length(); i++){
							tempObj = deviceSubmitArray.getJSONObject(i);
							tempDeviceSubmit = new PushItem();
							tempDeviceSubmit.setAppId(tempObj.has("appid") ? tempObj.getString("appid") : null);
							tempDeviceSubmit.setPkg(tempObj.has("pkg") ? tempObj.getString("pkg") : null);
							
							tempDeviceSubmit.setGameVer(tempObj.has("gamever") ? tempObj.getString("gamever") : null);
							tempDeviceSubmit.setChannel(tempObj.has("channel") ? tempObj.getString("channel") : null);
							tempDeviceSubmit.setVer(tempObj.has("ver") ? tempObj.getString("ver") : null);
							
							Long submitTime = tempObj.has("submitTime") ? tempObj.getLong("submitTime") : null;
							tempDeviceSubmit.setTime(submitTime);
							
							if(isSameDeviceSubmit(info, tempDeviceSubmit)) {
								Date currentTime = new Date();
								// 259200 * 1000 is 259,200,000 ms, which is 72 hours and fits in
								// an int. For a record saved 80 hours ago the difference is
								// 288,000,000 ms, so the result is false.
								return (currentTime.getTime()-tempDeviceSubmit.getTime()) < 259200 * 1000 ? true : false;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Compares appid, pkg, gamever, channel and ver, each of which must be non-null in first. The
	 * submit time is left out, so records that differ only in time count as equal, which lets a
	 * save replace the older one.
	 */
	private static boolean isSameDeviceSubmit(PushItem first, PushItem second){
		boolean result = false;
		if(first != null && second != null 
		&& (first.getAppId() != null && first.getAppId().equals(second.getAppId()))
		&& (first.getPkg() != null && first.getPkg().equals(second.getPkg()))
		&& (first.getGameVer() != null && first.getGameVer().equals(second.getGameVer()))
		&& (first.getChannel() != null && first.getChannel().equals(second.getChannel()))
		&& (first.getVer() != null && first.getVer().equals(second.getVer()))) {
			result = true;
		}
		return result;
	}
	
	//add silent notify game
	public static boolean addSilentNotify(Context context, String pkgName){
		// Appends '#' and pkgName to the notify_silent text without checking for an existing
		// entry, so a file holding '#b' becomes '#b#a'. Only UnsupportedEncodingException is
		// caught here.
		boolean result = false;
		String silentGames = null;
		if(TextUtils.isEmpty(pkgName)) {
			return result;
		}
		
		String root = getCacheRootPath(context);
		if(TextUtils.isEmpty(root)){
			return false;
		}
		
		String fileName = root+"/joyCache/push/notify_silent";
		try {
			silentGames = FileHelper.readTextFile(fileName);
			result = FileHelper.writeTextFile(context, silentGames+"#"+pkgName, fileName);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}
		return result;
	}
	
	//read silent notify game
	public static boolean isSilentNotify(Context context, String pkgName){
		// A package is silent only when it equals one whole '#'-separated piece, so with '#ab'
		// stored, a is not silent. A missing root or an empty pkgName gives false.
		boolean isSilent = false;
		String silentGames = null;
		if(!TextUtils.isEmpty(pkgName)) {
			String root = getCacheRootPath(context);
			if(TextUtils.isEmpty(root)){
				return false;
			}
			
			String fileName = root+"/joyCache/push/notify_silent";
			try {
				silentGames = FileHelper.readTextFile(fileName);
				if(null != silentGames && Arrays.asList(silentGames.split("#")).contains(pkgName)){
					isSilent = true;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return isSilent;
	}

	//remove silent notify game
	public static boolean removeSilentNotify(Context context, String pkgName){
		// Returns true when the package was not listed and the write result when it was. An empty
		// name, no usable root or a read error gives false.
		boolean result = false;
		String silentGames = null;
		if(!TextUtils.isEmpty(pkgName)) {
			String root = getCacheRootPath(context);
			if(TextUtils.isEmpty(root)){
				return false;
			}
			
			String fileName = root+"/joyCache/push/notify_silent";
			try {
				silentGames = FileHelper.readTextFile(fileName);
				if(null != silentGames && Arrays.asList(silentGames.split("#")).contains(pkgName)){
					// Pattern.quote keeps the dots literal, and the lookahead requires a '#' or
					// the end of the text after the name. Removing com.a from
					// '#com.a#com.ab#com.a' therefore gives '#com.ab': every copy goes, and the
					// longer name that shares the prefix stays.
					result = FileHelper.writeTextFile(context, silentGames.replaceAll("#" + Pattern.quote(pkgName) + "(?=#|$)", ""), fileName);
				}else{
					result = true;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	// silent time
	public static boolean saveOneSilentTime(Context context,String packageName,int startHour,int startMinute,int endHour,int endMinute){
		// Keeps one quiet window per package in silentTime. Saving for a package already present
		// removes the old entry and appends the new one at the end. A null packageName returns
		// false, and the hours and minutes are stored as given, without range checks.
		boolean result = false;
		if(null == packageName) {
			return result;
		}
		
		String root = getCacheRootPath(context);
		if(TextUtils.isEmpty(root)){
			return false;
		}
		
		ArrayList<QuietTime> allSilentTimes = loadSilentTimes(context);
		
		if(allSilentTimes.size() > 0){
			int existPosition = -1;
			QuietTime tempSilentTime;
			for(int index = 0; index < allSilentTimes.size(); index++){
				tempSilentTime = allSilentTimes.get(index);
				if(packageName.equals(tempSilentTime.getPkg())){
					existPosition = index;
					break;
				}
			}
			
			if(existPosition != -1){
				allSilentTimes.remove(existPosition);
				allSilentTimes.add(new QuietTime(packageName, startHour, startMinute, endHour, endMinute));
			}else{
				allSilentTimes.add(new QuietTime(packageName, startHour, startMinute, endHour, endMinute));
			}
		}else{
			allSilentTimes.add(new QuietTime(packageName, startHour, startMinute, endHour, endMinute));
		}
		
		try {
			JSONObject jsonAll = new JSONObject();
			JSONArray jArray = new JSONArray();
			QuietTime temp = null;
			for (int index = 0; index < allSilentTimes.size(); index++) {
				temp = allSilentTimes.get(index);
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("pkg", temp.getPkg());
				jsonObj.put("startHour", temp.getStartHour());
				jsonObj.put("startMinute", temp.getStartMinute());
				jsonObj.put("endHour", temp.getEndHour());
				jsonObj.put("endMinute", temp.getEndMinute());

				jArray.put(jsonObj);
			}
			
			jsonAll.put("list", jArray);
			boolean saveResult = FileHelper.writeTextFile(context, jsonAll.toString(), root+"/joyCache/push/silentTime");
			
			allSilentTimes.clear();
			return saveResult;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Removes the package's quiet window and rewrites the file. A package that is not present, or
	 * an empty store, returns true without writing; a JSON error returns false.
	 */
	public static boolean delOneSilentTime(Context context,String packageName){
		boolean result = false;
		if(null == packageName) {
			return result;
		}
		
		String root = getCacheRootPath(context);
		if(TextUtils.isEmpty(root)){
			return false;
		}
		
		ArrayList<QuietTime> allSilentTimes = loadSilentTimes(context);
		
		if(allSilentTimes.size() > 0){
			int existPosition = -1;
			QuietTime tempSilentTime;
			for(int index = 0; index < allSilentTimes.size(); index++){
				tempSilentTime = allSilentTimes.get(index);
				if(packageName.equals(tempSilentTime.getPkg())){
					existPosition = index;
					break;
				}
			}
			
			if(existPosition != -1){
				allSilentTimes.remove(existPosition);
				
				try {
					JSONObject jsonAll = new JSONObject();
					JSONArray jArray = new JSONArray();
					QuietTime temp = null;
					for (int index = 0; index < allSilentTimes.size(); index++) {
						temp = allSilentTimes.get(index);
						JSONObject jsonObj = new JSONObject();
						jsonObj.put("pkg", temp.getPkg());
						jsonObj.put("startHour", temp.getStartHour());
						jsonObj.put("startMinute", temp.getStartMinute());
						jsonObj.put("endHour", temp.getEndHour());
						jsonObj.put("endMinute", temp.getEndMinute());

						jArray.put(jsonObj);
					}
					
					jsonAll.put("list", jArray);
					boolean saveResult = FileHelper.writeTextFile(context, jsonAll.toString(), root+"/joyCache/push/silentTime");
					
					allSilentTimes.clear();
					return saveResult;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				return true;
			}
		}else{
			return true;
		}
		return result;
	}
	
	/**
	 * Parses silentTime into QuietTime objects, using null for a missing pkg and -1 for any
	 * missing hour or minute.
	 */
	private static ArrayList<QuietTime> loadSilentTimes(Context context){
		ArrayList<QuietTime> allSilentTimes = new ArrayList<QuietTime>();
		String root = getCacheRootPath(context);
		if(TextUtils.isEmpty(root)){
			return allSilentTimes;
		}
				
		try {
			String silentTimeJson = FileHelper.readTextFile(root+"/joyCache/push/silentTime");
			if(!TextUtils.isEmpty(silentTimeJson)){
				JSONObject allSilentTimeJson = new JSONObject(silentTimeJson);
				if(allSilentTimeJson.has("list")){
					JSONArray silentTimeArray = allSilentTimeJson.getJSONArray("list");
					if(null != silentTimeArray && silentTimeArray.length()>0){
						QuietTime tempSilentTime;
						JSONObject tempObj;
						for(int i = 0; i < silentTimeArray.length(); i++){
							tempObj = silentTimeArray.getJSONObject(i);
							tempSilentTime = new QuietTime();
							tempSilentTime.setPkg(tempObj.has("pkg") ? tempObj.getString("pkg") : null);
							tempSilentTime.setStartHour(tempObj.has("startHour") ? tempObj.getInt("startHour") : -1);
							tempSilentTime.setStartMinute(tempObj.has("startMinute") ? tempObj.getInt("startMinute") : -1);
							
							tempSilentTime.setEndHour(tempObj.has("endHour") ? tempObj.getInt("endHour") : -1);
							tempSilentTime.setEndMinute(tempObj.has("endMinute") ? tempObj.getInt("endMinute") : -1);

							allSilentTimes.add(tempSilentTime);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return allSilentTimes;
	}
	
	/**
	 * Returns the quiet window for packageName, or null. The loop does not stop at a match, so if
	 * several entries shared a package the last one would be returned; saveOneSilentTime keeps one
	 * per package.
	 */
	public static QuietTime readOneSilentTime(Context context,String packageName){
		QuietTime result = null;
		String root = getCacheRootPath(context);
		if(TextUtils.isEmpty(root) || packageName == null){
			return result;
		}
				
		try {
			String silentTimeJson = FileHelper.readTextFile(root+"/joyCache/push/silentTime");
			if(!TextUtils.isEmpty(silentTimeJson)){
				JSONObject allSilentTimeJson = new JSONObject(silentTimeJson);
				if(allSilentTimeJson.has("list")){
					JSONArray silentTimeArray = allSilentTimeJson.getJSONArray("list");
					if(null != silentTimeArray && silentTimeArray.length()>0){
						JSONObject tempObj;
						for(int i = 0; i < silentTimeArray.length(); i++){
							tempObj = silentTimeArray.getJSONObject(i);
							
							if(packageName.equals(tempObj.has("pkg") ? tempObj.getString("pkg") : null)){
								result = new QuietTime();
								result.setPkg(tempObj.has("pkg") ? tempObj.getString("pkg") : null);
								result.setStartHour(tempObj.has("startHour") ? tempObj.getInt("startHour") : -1);
								result.setStartMinute(tempObj.has("startMinute") ? tempObj.getInt("startMinute") : -1);
								
								result.setEndHour(tempObj.has("endHour") ? tempObj.getInt("endHour") : -1);
								result.setEndMinute(tempObj.has("endMinute") ? tempObj.getInt("endMinute") : -1);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	// icon
	public static boolean saveIcon(Context context,Bitmap bitmap,String fileName){
		// Writes the bitmap to root/joyCache/push/icon/fileName only when the canonical form of
		// that path lies inside the canonical icon directory. A name such as ../x resolves above
		// that directory and returns false. Appending the separator also rejects a sibling
		// directory such as iconx.
		try {
			String root = getCacheRootPath(context);
			if(TextUtils.isEmpty(root)){
				return false;
			}
			String iconPath = root+"/joyCache/push/icon/"+fileName;
			String iconDir = new File(root+"/joyCache/push/icon").getCanonicalPath();
			if(!new File(iconPath).getCanonicalPath().startsWith(iconDir + File.separator)){
				return false;
			}
			return FileHelper.saveBitmap(bitmap, iconPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Loads the icon after passing the name through FileHelper.encodeFileName, whereas saveIcon
	 * uses the name as given. It returns null when no root is usable or loading throws.
	 */
	public static Bitmap readIcon(Context context,String fileName){
		Bitmap bitmap = null;
		try {
			String newFileName = FileHelper.encodeFileName(fileName);
			String root = getCacheRootPath(context);
			if (!TextUtils.isEmpty(root)) {
				bitmap = FileHelper.loadBitmap(root + "/joyCache/push/icon/" + newFileName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	//save push message unless one with the same msg id is already cached
	public static boolean saveAppPushInfo(Context context, AppMsg appMsg){
		// Checks the message id first and returns false for a duplicate. A false result therefore
		// means either an existing id or a save that AppMsgCacheDao reported as failed.
		AppMsgCacheDao appMsgCacheDao = AppMsgCacheDao.getInstance();
		boolean isExist = appMsgCacheDao.existsMsgId(context, appMsg.getMsgId());
		if(!isExist){
			return appMsgCacheDao.saveAppMsg(context, appMsg);
		}
		return false;
	}

	/**
	 * Hands the package name to the AppMsgCacheDao singleton and returns its list.
	 */
	public static ArrayList<AppMsg> loadAppPushInfos(Context context, String pkgName){
		return  AppMsgCacheDao.getInstance().getAppMsgList(context, pkgName);
	}

	/**
	 * Passes the given messages to the same singleton for deletion and returns its result.
	 */
	public static boolean deleteAppPushInfos(Context context, ArrayList<AppMsg> list){
		return AppMsgCacheDao.getInstance().deleteAppMsgs(context, list);
	}
	
	/**
	 * Returns the raw serverListTest file text without parsing it. It returns null when no root is
	 * usable or the read throws.
	 */
	public static String readServerListTest(Context context) {
		String tempInfo = null;

		try {
			String root = getCacheRootPath(context);
			if (TextUtils.isEmpty(root)) {
				return tempInfo;
			}
			tempInfo = FileHelper.readTextFile(root+"/joyCache/push/serverListTest");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return tempInfo;
	}
}
