/*
 * Holds one push message's routing fields and builds the feedback JSON that the uploader sends
 * later. buildPayload assembles device, SDK and app details together with a gather object.
 * addGatherInfo writes the trigger time and open details into that gather object, and addTimeNow
 * adds the send time just before upload. The static JSON helpers return the input unchanged when
 * it cannot be parsed, and null for empty input.
 */
package com.tellerio.push.feedback;

import android.content.Context;
import android.text.TextUtils;

import com.cocos.CCPush;
import com.cocos.MessageType;
import com.cocos.ReceiverType;
import com.cocos.push.service.CCPushUtils;
import com.cocos.push.service.cache2.Logger;
import com.cocos.push.service.cache2.NetworkStateManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushPayload {
	
	private String title = "";
	private String msgId;
	private String channel;
	private ReceiverType accountType;
	private String token;
	
	private MessageType type;
	private JSONArray receivers;
	private JSONObject extras;
	private String sender;
	private String extra = "";
	private String alias;
	
	private String platform = "android";
	
	/**
	 * Sets up a text message to one receiver account; receivers is replaced by a one-element
	 * array.
	 */
	public void configure(String alias, String receiver, String sender) {
		this.type = MessageType.TYPE_TEXT;
		this.alias = alias;
		List<String> list = new ArrayList<String>();
		list.add(receiver);
		this.setReceivers(list);
		this.accountType = ReceiverType.TYPE_ACCOUNT;
		this.sender = sender;
	}
	
	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public MessageType getType() {
		return type;
	}

	public String getSender() {
		return sender;
	}

	public String getExtra() {
		return extra;
	}

	public String getAlias() {
		return alias;
	}

	public ReceiverType getAccountType() {
		return accountType;
	}

	public JSONArray getReceivers() {
		return receivers;
	}
	
	public void setReceivers(List<String> list) {
		// An empty list is only logged, and the previous receivers value is kept, which may still
		// be null.
		if (list.size() == 0) {
			Logger.logError("接受者列表为空...");
			return;
		}
		this.receivers = new JSONArray(list); 
	}

	public JSONObject getExtras() {
		// Created on first access, so callers can add extras without a null check, and repeated
		// calls share one object.
		if (extras == null) {
			extras = new JSONObject();
		}
		return extras;
	}
	
	public String getPlatform() {
		return platform;
	}

	/**
	 * A JSONException stops the filling at that key, and the partly filled object is still
	 * returned as text.
	 */
	public static String buildPayload(Context context, String msgId) {
		JSONObject json = new JSONObject();
		
		try {
			json.put("dvid", CCPushUtils.getUniqueId(context));
			json.put("ckid", CCPushUtils.getDeviceIdentifier(context));
			json.put("msgid", msgId);
			json.put("ver", CCPush.getSDKVersion());
			json.put("platform", "android");
			json.put("app", new PayloadObject(context));
			json.put("gather", new PayloadObject());
			json.put("osv", CCPushUtils.getOsVersion());
			json.put("dtn", CCPushUtils.getModel());
			json.put("sr", CCPushUtils.getScreenResolution(context));
			json.put("brand", CCPushUtils.getManufacturer());
			json.put("sim", CCPushUtils.getCarrierCode(context));
			json.put("net", NetworkStateManager.getInstance().getNetworkType());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
	
	/**
	 * Gather fields are added only when the input has a gather object; otherwise the parsed JSON
	 * is written back with its content unchanged. isApp picks "app" or "browser", and a null
	 * openTarget becomes an empty string.
	 */
	public static String addGatherInfo(String jsonString, boolean isApp, String openTarget) {
		if (!TextUtils.isEmpty(jsonString)) {
			JSONObject json = null;
			try {
				json = new JSONObject(jsonString);
				JSONObject gatherJson = json.optJSONObject("gather");
				if (gatherJson != null) {
					gatherJson.put("trigger", currentTimeSeconds());
					gatherJson.put("openType", isApp ? "app" : "browser");
					gatherJson.put("openTarget", (openTarget == null ?  "" : openTarget));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return jsonString;
			}
			return json.toString();
		}
		return null;
	}
	
	/**
	 * Adds timeNow in seconds at the top level and overwrites any earlier value. Text that is not
	 * valid JSON is returned as it is, and the uploader still sends it.
	 */
	public static String addTimeNow(String jsonString) {
		if (!TextUtils.isEmpty(jsonString)) {
			JSONObject json = null;
			try {
				json = new JSONObject(jsonString);
				json.put("timeNow", currentTimeSeconds());
				return json.toString();
			} catch (JSONException e) {
				e.printStackTrace();
				return jsonString;
			}
		}
		return null;
	}
	
	/**
	 * Also used by PayloadObject for its receive field.
	 */
	static String currentTimeSeconds() {
		return System.currentTimeMillis() / 1000 + "";
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	/**
	 * Plain message fields with accessors; the static JSON builders above do not read them.
	 */
	private String appId;
	private String packageName;
	private String msgContent;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getMsgContent() {
		return msgContent;
	}

	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
	}
}
