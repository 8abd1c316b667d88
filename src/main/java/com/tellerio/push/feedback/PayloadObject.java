/*
 * JSON object prefilled one of two ways: with app id, version name and channel from the Context,
 * or with operid 1, the receive time in seconds and isOfflineMsg 1.
 */
package com.tellerio.push.feedback;

import android.content.Context;

import com.cocos.push.service.CCPushUtils;

import org.json.JSONException;
import org.json.JSONObject;

class PayloadObject extends JSONObject {
	
	PayloadObject(Context context) throws JSONException {
		put("appid", CCPushUtils.getAppId(context));
		put("gamever", CCPushUtils.getVersionName(context));
		put("channel", CCPushUtils.getChannel(context));
	}
	
	PayloadObject() throws JSONException {
		put("operid", 1);
		put("receive", PushPayload.currentTimeSeconds());
		put("isOfflineMsg", 1);
	}
	
}
