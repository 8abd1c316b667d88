/*
 * Checks an event, then writes it as one delimited string holding the time, app id, device id,
 * event id, parameters and a block of device and network details. It stores that string through
 * EventStore and starts an upload when the insert succeeds. joinEvents later puts the send time in
 * front of each stored string and joins them into one upload batch. Three one-character separators
 * give the text its structure: one between top-level fields, one between device-info values, and
 * one between events in a batch.
 */
package com.tellerio.push.analytics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.cocos.CCPush;
import com.cocos.push.service.CCPushUtils;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

class EventRecorder {
	
	/**
	 * Used only by joinEvents, between whole events in an upload batch.
	 */
	private static final String EVENT_STATS_KEY_VALUE_SEPARATOR = (char) 0X1D + "";
	/**
	 * Ends every top-level field of an event, and follows the send time that joinEvents adds.
	 */
	private static final String EVENT_STATS_RECORD_SEPARATOR = (char) 0X1E + "";
	/**
	 * Ends every value inside the device-info field.
	 */
	private static final String EVENT_STATS_VALUE_SEPARATOR = (char) 0X1F + "";

	public static void record(
		Context context,
		String eventId,
		HashMap<String, Object> params
	) {
		// Both validators either throw IllegalArgumentException or return true.
		if (!validateEventId(eventId))
			return;
		if (!validateParams(params))
			return;
		
		if (TextUtils.isEmpty(eventId))
			throw new IllegalArgumentException("eventId is null or empty.");
		
		// A stored app id is used first. Otherwise the configured aid is used and saved with the
		// cid, so later calls take the first branch.
		String appid = CCPushUtils.getStoredAppId(context);
		if (TextUtils.isEmpty(appid)) {
			appid = CCPushUtils.getCocosAid(context);
			String mchannel = CCPushUtils.getCocosCid(context);
			
			if (TextUtils.isEmpty(appid))
				throw new IllegalArgumentException("你没有配置cocos_aid参数，或者初始化应用ID...");
			
			CCPushUtils.saveAppConfig(context, appid, mchannel);
		}
		
		String par = CCPushUtils.mapToJsonString(params);
		
		Logger.debug(String.format("record event: appId=%s, eventId=%s, params=%s", appid, eventId, par));
		String primaryKey = CCPushUtils.getUniqueId(context);
		StringBuffer eventStats = new StringBuffer();
		// Fields in order: seconds, app id, unique device id, event id, params JSON. Device info
		// and a constant "1" follow below. Each field ends with the record separator, so the
		// finished string ends with one.
		eventStats.append(currentTimeSeconds()).append(EVENT_STATS_RECORD_SEPARATOR)
			.append(appid).append(EVENT_STATS_RECORD_SEPARATOR)
			.append(primaryKey).append(EVENT_STATS_RECORD_SEPARATOR)
			.append(eventId).append(EVENT_STATS_RECORD_SEPARATOR)
			.append(par).append(EVENT_STATS_RECORD_SEPARATOR);
		
		StringBuffer deviceInfor = new StringBuffer();
		// Device-info values come in a fixed order: platform, OS version, model, channel, version
		// name, SDK version, network type, carrier, MAC, screen size, Android id, IMEI, then two
		// empty slots.
		deviceInfor.append("android").append(EVENT_STATS_VALUE_SEPARATOR);
		deviceInfor.append(CCPushUtils.getOsVersion()).append(EVENT_STATS_VALUE_SEPARATOR);
		deviceInfor.append(CCPushUtils.getModel()).append(EVENT_STATS_VALUE_SEPARATOR);
		deviceInfor.append(CCPushUtils.getChannel(context)).append(EVENT_STATS_VALUE_SEPARATOR);
		deviceInfor.append(CCPushUtils.getVersionName(context)).append(EVENT_STATS_VALUE_SEPARATOR);
		deviceInfor.append(CCPush.getSDKVersion()).append(EVENT_STATS_VALUE_SEPARATOR);
		
		// The value stays NONE when the network-state permission is missing, when no network is
		// active, or when the connection is neither Wi-Fi nor mobile.
		String netType = "NONE";
		ConnectivityManager conMng = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = null;
		if (context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
			info = conMng.getActiveNetworkInfo();
		}
		if (info != null) {
			int netTypeInt = info.getType();
			if (netTypeInt == ConnectivityManager.TYPE_WIFI) {
				netType = "WIFI";
			} else if (netTypeInt == ConnectivityManager.TYPE_MOBILE) {
				int subType = info.getSubtype();
				// Mobile subtypes map to generation labels. For example, EDGE gives 2G, UMTS gives
				// 3G and LTE gives 4G; any subtype not listed falls to the default label.
				switch (subType) {
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_CDMA:
					netType = "2G";
					break;
				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
				case TelephonyManager.NETWORK_TYPE_1xRTT:
				case TelephonyManager.NETWORK_TYPE_EHRPD:
					netType = "3G";
					break;
				case TelephonyManager.NETWORK_TYPE_LTE:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
					netType = "4G";
					break;
				case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				default:
					netType = "UNKNOW";
					break;
				}
			}
		}
		deviceInfor.append(netType).append(EVENT_STATS_VALUE_SEPARATOR);
		deviceInfor.append(CCPushUtils.getCarrierCode(context)).append(EVENT_STATS_VALUE_SEPARATOR);
		deviceInfor.append(CCPushUtils.getMacAddress(context)).append(EVENT_STATS_VALUE_SEPARATOR);
		
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(dm);
		// Height comes first, so a display reporting 1920 high and 1080 wide yields "1920*1080".
		deviceInfor.append(dm.heightPixels + "*" + dm.widthPixels).append(EVENT_STATS_VALUE_SEPARATOR);
		
		deviceInfor.append(CCPushUtils.getAndroidId(context)).append(EVENT_STATS_VALUE_SEPARATOR);
		deviceInfor.append(CCPushUtils.getImei(context)).append(EVENT_STATS_VALUE_SEPARATOR);
		// These two lines add two empty positions at the end of the device-info block.
		deviceInfor.append(EVENT_STATS_VALUE_SEPARATOR);
		deviceInfor.append(EVENT_STATS_VALUE_SEPARATOR);		
		
		
		eventStats.append(deviceInfor.toString()).append(EVENT_STATS_RECORD_SEPARATOR);
		
		eventStats.append("1").append(EVENT_STATS_RECORD_SEPARATOR);
		
		

		String log = eventStats.toString();
		// saveEvent returns -1 when the database is unavailable or the insert fails. Only a
		// positive row id starts an upload, and that upload may still be skipped when offline or
		// when one is already running.
		long id = EventStore.getInstance().saveEvent(context, log);
		if (id > 0) {
			EventUploader.uploadEvents(context);
		}
	}

	/**
	 * Whole seconds since the epoch, as a string; for example, 1700000000123 ms becomes
	 * "1700000000".
	 */
	private static String currentTimeSeconds() {
		return System.currentTimeMillis() / 1000 + "";
	}

	/**
	 * Each stored event gets the current send time and a record separator in front, and the
	 * key-value separator after it. Two events A and B give T, sep, A, kv, T, sep, B, so each
	 * event carries both its send time and its own record time.
	 */
	public static String joinEvents(List<String> eventList) {
		if (eventList == null || eventList.size() == 0)
			return "";

		StringBuffer result = new StringBuffer();
		for (String event : eventList) {
			result.append(currentTimeSeconds())
				.append(EVENT_STATS_RECORD_SEPARATOR)
				.append(event).append(EVENT_STATS_KEY_VALUE_SEPARATOR);
		}
		
		// The list is not empty here, so there is always one trailing separator to strip.
		int length = result.length();
		return result.substring(0, length - 1);
	}
	
	/**
	 * The limit counts UTF-8 bytes, not characters: 17 three-byte characters make 51 bytes and
	 * fail. If the encoding lookup fails, the character count is used instead.
	 */
	private static boolean validateEventId(String eventId) {
		if (TextUtils.isEmpty(eventId))
			throw new IllegalArgumentException("eventId is null or empty.");
		
		int len = eventId.length();
		try {
			len = eventId.getBytes("UTF-8").length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		if (len > 50)
			throw new IllegalArgumentException("eventId is too long, more than 50 bytes");
			
		return true;
	}
	
	/**
	 * Null or empty params pass. Otherwise at most 10 entries are allowed; each key may have at
	 * most 50 UTF-8 bytes, and each value, after String.valueOf (which turns null into "null"), at
	 * most 1024.
	 */
	private static boolean validateParams(HashMap<String, Object> params) {
		if (params == null || params.size() == 0)
			return true;
		
		if (params.size() > 10)
			throw new IllegalArgumentException("custom params size too long, more than 10");
		
		Iterator<String> i = params.keySet().iterator();
		while (i.hasNext()) {
			String k = i.next();
			
			int len1 = k.length();
			int len2 = 0;
			try {
				len1 = k.getBytes("UTF-8").length;
				len2 = String.valueOf(params.get(k)).getBytes("UTF-8").length;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			if (len1 > 50 || len2 > 1024)
				throw new IllegalArgumentException("custom params Key-Value too long");
		}
		
		return true;
	}
	
}
