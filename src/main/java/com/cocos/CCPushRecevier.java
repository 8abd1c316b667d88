/*
 * Dispatches push-service broadcasts to the abstract callbacks that a subclass implements.
 * onReceive first checks the intent action. A MESSAGE_V2 broadcast is parsed and kept only when
 * its app id matches this app's cached id; it is then stamped with the current package name and
 * handed back to CCPushUtils.sendPushMessage. Other broadcasts are routed by the send_flag extra
 * and then by msg_id. Flag 1 reads fields straight from the JSON body, while flag 2 parses the
 * body into typed models through CCPushUtils.parseResponse.
 */
package com.cocos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.cocos.push.service.CCPushUtils;
import com.cocos.push.service.cache2.Logger;
import com.cocos.push.service.model.AccountMessage;
import com.cocos.push.service.model.ImMessage;
import com.cocos.push.service.model.ImSendResult;
import com.cocos.push.service.model.LoginMessage;
import com.cocos.push.service.model.PushResponse;
import com.cocos.push.service.model.TagMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 回调类，初始化之后出事化push接收回调信息，自定义消息等
 */
public abstract class CCPushRecevier extends BroadcastReceiver {
	/**
	 * Cached app id, loaded from CCPushUtils on the first MESSAGE_V2 broadcast and reused by later
	 * calls on the same receiver instance.
	 */
	private String appid = null;

	/**
	 * Returns body re-serialized with a pkg field added. A body that is not a JSON object throws
	 * JSONException, and org.json's putOpt leaves the field out when pkg is null.
	 */
	public static String setPkg(String body, String pkg)
			throws JSONException {
		JSONObject message = new JSONObject(body);
		message.putOpt("pkg", pkg);
		return message.toString();
	}

	public CCPushRecevier() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String curPkg = CCPushUtils.getPackageName(context);

		// Each extra defaults to -1 when absent, so an intent without send_flag matches neither
		// flag branch below and reaches no callback.
		int sendFlag = intent.getIntExtra("send_flag", -1);
		int retCode = intent.getIntExtra("error_code", -1);
		int msgId = intent.getIntExtra("msg_id", -1);
		String jsonMsg = intent.getStringExtra("package_body");
		Logger.logInfo("sendFlag:" + sendFlag + ", retCode:" + retCode
				+ ", msgId=" + msgId);

		if ("com.cocos.push.service.action.MESSAGE_V2".equalsIgnoreCase(intent
				.getAction())) {
			if (null == appid) {
				appid = CCPushUtils.getAppId(context);
			}
			final PushResponse msg = (PushResponse) CCPushUtils.parseResponse(
					1006, jsonMsg);
			if (null == msg) {
				return;
			} else {
				// The app id comparison ignores case. A message without an app id is dropped, as
				// is one addressed to another app.
				String actMsgAppId = msg.getAppId();
				// 只处理发给本应用的消息
				if (actMsgAppId == null
						|| !actMsgAppId.equalsIgnoreCase(appid)) {
					return;
				}
			}
			msg.setPkg(curPkg);

			String pushMsg = null;
			try {
				// The raw body, not the parsed model, is re-serialized with pkg. If the body fails
				// to parse as JSON, the message is dropped without being forwarded.
				pushMsg = CCPushRecevier.setPkg(jsonMsg, curPkg);
			} catch (JSONException e) {
				return;
			}

			CCPushUtils.sendPushMessage(context, msg, msgId,
					pushMsg, false);

			return;
		}

		// Flag 1 branch: reads fields from the body directly and reports retCode from the intent's
		// error_code extra.
		if (sendFlag == 1) {
			switch (msgId) {
			case 1003: {
				if (!TextUtils.isEmpty(jsonMsg)) {
					try {
						JSONObject jsonObj = new JSONObject(jsonMsg);
						if (!jsonObj.has("action")) {
							return;
						}
						String action = (String) jsonObj.get("action");
						// A register action produces no callback, and unknown actions are ignored.
						if ("register".equals(action)) {
							// do nothing
						} else if ("login".equals(action)) {
							onStartPush(context, retCode);
						} else if ("logout".equals(action)) {
							onStopPush(context, retCode);
						} else {
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
				break;
			case 1004: {
				if (!TextUtils.isEmpty(jsonMsg)) {
					try {
						JSONObject jsonObj = new JSONObject(jsonMsg);
						if (!jsonObj.has("cmd")) {
							return;
						}

						String cmd = (String) jsonObj.get("cmd");
						List<String> tags = new ArrayList<String>();
						// getJSONArray throws when tags is absent; the catch below swallows that,
						// so no tag callback fires in that case.
						JSONArray jsonArray = jsonObj.getJSONArray("tags");
						if (jsonArray != null && jsonArray.length() > 0) {
							for (int i = 0; i < jsonArray.length(); i++) {
								tags.add(jsonArray.getString(i));
							}
						}
						
						if ("set".equals(cmd)) {
							// In this branch the tag list from the body is passed in the
							// failed-tags slot, and the succeeded list is null.
							onSetTags(context, retCode, null, tags);
						} else if ("del".equals(cmd)) {
							onDelTags(context, retCode, null, tags);
						} else {
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
				break;
			case 1005: {
				if (!TextUtils.isEmpty(jsonMsg)) {
					try {
						JSONObject jsonObj = new JSONObject(jsonMsg);
						if (!jsonObj.has("alias")) {
							return;
						}
						String alias = (String) jsonObj.get("alias");
						// A non-empty alias is reported as a set; an empty alias is reported as a
						// delete.
						if (!TextUtils.isEmpty(alias)) {
							onSetAccount(context, retCode, alias);
						} else {
							onDelAccount(context, retCode);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
				break;
			default:
				break;
			}
		} else if (sendFlag == 2) {
			// Flag 2 branch: parses the body into a typed model through parseResponse and reports
			// the model's own return codes.
			switch (msgId) {
			case 1001:
				break;
			case 1004:
				TagMessage tagMsg = (TagMessage) CCPushUtils
						.parseResponse(1004, jsonMsg);
				if (null != tagMsg) {
					// The reported code stays 0 when at least one tag succeeded; the model's
					// retCode is passed on only when none did. For example, two succeeded and one
					// failed gives code 0.
					int code = 0;
					List<String> tags = tagMsg.getSucceedTags();
					if (tags == null || tags.size() <= 0) {
						code = tagMsg.getRetCode();
					}
					if ("set".equals(tagMsg.getCmd())) {
						onSetTags(context, code, tagMsg.getSucceedTags(), tagMsg.getFailedTags());
					} else if ("del".equals(tagMsg.getCmd())) {
						onDelTags(context, code, tagMsg.getSucceedTags(), tagMsg.getFailedTags());
					}
				}
				break;
			case 1005:
				AccountMessage accountMsg = (AccountMessage) CCPushUtils.parseResponse(
						1005, jsonMsg);
				if (null != accountMsg) {
					if (!TextUtils.isEmpty(accountMsg.getAlias())) {
						onSetAccount(context, accountMsg.getRetCode(), accountMsg.getAlias());
					} else {
						onDelAccount(context, accountMsg.getRetCode());
					}
				}
				break;
			case 1006: {
				final PushResponse msg = (PushResponse) CCPushUtils.parseResponse(
						1006, jsonMsg);
				if (null != msg) {
					onMessage(context, msg.getAppMsg());
				}
			}
				break;
			case 1003: {
				final LoginMessage loginMsg = (LoginMessage) CCPushUtils.parseResponse(
						1003, jsonMsg);
				if (null != loginMsg) {
					if ("login".equals(loginMsg.getAction())) {
						onStartPush(context, loginMsg.getRetCode());
					} else if ("logout".equals(loginMsg.getAction())) {
						onStopPush(context, loginMsg.getRetCode());
					}
				}
				break;
			}
			case 611: {
				ImMessage imMsg = (ImMessage) CCPushUtils.parseResponse(
						611, jsonMsg);
				if (null != imMsg && null != imMsg.getSession()) {
					CCPushUtils session = imMsg.getSession();
					onReceiveImMessage(context, session.getSender(), session.getSessionId());
				}
			}
				break;
			case 610: {
				ImSendResult sendResult = (ImSendResult) CCPushUtils.parseResponse(
						1007, jsonMsg);
				if (null != sendResult) {
                    int errorCode = sendResult.getRetCode();
                    String errorMsg = sendResult.getRetMsg();
                    // Codes other than 0 and 10004 are logged and collapsed into 20001 with a
                    // fixed message. For example, a service code of 500 reaches onSendImMessage as
                    // 20001, "inner exception".
                    if (errorCode != 0 && errorCode != 10004) {
                        Logger.logError("inner error:" + errorCode + ", " + errorMsg);
                        errorCode = 20001;
                        errorMsg = "inner exception";
                    }
					onSendImMessage(context, sendResult.getMsgId(), errorCode, errorMsg);
				}
			}
				break;
			case 601: {
				// The local-timer payload comes from the notify_custom_param extra, not from the
				// package body.
				onLocalTimer(context, intent.getStringExtra("notify_custom_param"));
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Under flag 2, code is 0 on partial success; under flag 1, it is the intent's error_code.
	 */
	public abstract void onSetTags(Context context, int code,
			List<String> succeedTags, List<String> failedTags);

	public abstract void onDelTags(Context context, int code,
			List<String> succeedTags, List<String> failedTags);

	public abstract void onStartPush(Context context, int code);

	public abstract void onStopPush(Context context, int code);

	public abstract void onSetAccount(Context context, int code, String account);

	public abstract void onDelAccount(Context context, int code);

	public abstract void onMessage(Context context, String message);

	/**
	 * 本地通知
	 * 
	 * @param context
	 * @param params
	 *            自定义参数
	 */
	public abstract void onLocalTimer(Context context, String params);

	/**
	 * 在线消息收到通知
	 * 
	 * @param ctx
	 *            上下文
	 * @param fromAddr
	 *            发送方receiver地址
	 * @param sessionId
	 *            接收到的session id
	 */
	public abstract void onReceiveImMessage(Context ctx, String fromAddr, String sessionId);

	/**
	 * 发送消息的结果通知
	 * 
	 * @param ctx
	 *            上下文信息
	 * @param msgId
	 *            本次消息的id
	 * @param retCode
	 *            返回码
	 * @param reason
	 *            失败原因
	 */
	public abstract void onSendImMessage(Context ctx, String msgId, int retCode, String reason);
}
