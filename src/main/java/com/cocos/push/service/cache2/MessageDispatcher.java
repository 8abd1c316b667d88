/*
 * Delivers the push messages cached for one package. A background task loads them and removes them
 * from the cache, then hands the list to a Handler, which broadcasts each message and reports an
 * event for it. The Handler uses the Looper of the thread that first created the singleton, so the
 * broadcast work runs there rather than on the background thread. Only message code 1 is handled.
 */
package com.cocos.push.service.cache2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.cocos.push.service.CCPushService;
import com.cocos.push.service.CCPushUtils;
import com.cocos.push.service.model.AppMsg;
import com.cocos.push.service.model.PushResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class MessageDispatcher {
    private static MessageDispatcher instance = null;
    private Context context = null;

    private MessageDispatcher(Context context) {
        this.context = context;
    }

    /**
     * The Context from the first call is kept for the life of the process; the argument is ignored
     * on later calls.
     */
    public static synchronized MessageDispatcher getInstance(Context context) {
        if (instance == null) {
            instance = new MessageDispatcher(context);
        }
        return instance;
    }

    /**
     * No Looper is passed, so the Handler binds to the Looper of the thread constructing the
     * singleton, and that thread must have one.
     */
    private Handler handler = new Handler() {
        @Override
        @SuppressWarnings("unchecked")
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // The list posted by dispatchCachedMessages.
                    ArrayList<AppMsg> messages = (ArrayList<AppMsg>) msg.obj;
                    if (messages != null) {
                        for (AppMsg message : messages) {
                            PushResponse response = new PushResponse();
                            response.setAppId(message.getAppId());
                            response.setPkg(message.getPkg());
                            response.setMsgId(message.getMsgId());
                            response.setAppMsg(message.getAppMsg());

                            // Each message becomes a response under code 1006, broadcast on the
                            // MESSAGE action to the message's own package using the service's
                            // static app context rather than the one stored here.
                            String result = CCPushUtils.buildMessageResponse(1006, response);
                            CCPushUtils.sendResultBroadcast(CCPushService.appContext, "com.cocos.push.service.action.MESSAGE", 2, 0, 1006, result, message.getPkg());

                            Map<String, Object> extraInfo = new HashMap<String, Object>();
                            extraInfo.put("appId", message.getAppId());
                            extraInfo.put("msgId", message.getMsgId());
                            // One event is reported per delivered message, carrying its app and
                            // message ids.
                            CCPushUtils.reportEvent("cc_push_message_broadcast", extraInfo, true);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Does nothing when the package has no cached messages.
     */
    public final void dispatchCachedMessages(final String pkg) {
        CCPushUtils.executeInBackground(new Runnable() {
            @Override
            public void run() {
                ArrayList<AppMsg> messages = CacheManager.loadAppPushInfos(context, pkg);

                if (messages != null && messages.size() > 0) {
                    // The messages are removed from the cache before delivery, so a later call
                    // won't deliver them again, and if delivery fails they are not restored.
                    CacheManager.deleteAppPushInfos(context, messages);

                    Message m = handler.obtainMessage(1);
                    m.obj = messages;
                    handler.sendMessage(m);
                }
            }
        });
    }
}
