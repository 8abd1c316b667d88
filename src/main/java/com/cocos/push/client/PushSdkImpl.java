/*
 * Turns each public SDK call into a startService intent for CCPushService, and buildIntent stamps
 * every intent with the command and the caller's package. Server requests go as CMD_SEND with a
 * msg_id (1003 logout, 1004 tags, 1005 alias, 1007 IM message) and a JSON body from
 * buildRequestJson. The login instead goes as CMD_START with msg_id 1003. Timer, silent-time and
 * background-notify settings use their own commands with plain extras. Tags and alias are checked
 * with isValidKey; a failure sends nothing and broadcasts a 10001 result carrying the body that
 * would have gone out.
 */
package com.cocos.push.client;

import android.content.Context;
import android.content.Intent;

import com.cocos.push.api.PushSdk;
import com.cocos.push.service.CCPushService;
import com.cocos.push.service.CCPushUtils;
import com.cocos.push.service.model.AliasInfo;
import com.cocos.push.service.model.PushAppCredentials;
import com.cocos.push.service.model.TagRequest;
import com.tellerio.push.feedback.PushPayload;

import java.util.ArrayList;
import java.util.List;

/**
 * CCPush 接口的实现: 每个调用向推送服务发一个 startService 意图, 用 command 区分
 */
final class PushSdkImpl implements PushSdk {
    /** 参数不合法, 请求未发送 */
    static final int ERROR_INVALID_PARAM = 10001;

    /** CCPush.init(ctx[, enabled]) */
    @Override
    public void setPushEnabled(Context context, boolean enabled) {
        // Saves the values from getCocosAid and getCocosCid first, then the enabled flag that
        // start reads (start treats a flag that was never set as true).
        CCPushUtils.saveAppConfig(context, CCPushUtils.getCocosAid(context), CCPushUtils.getCocosCid(context));
        CCPushUtils.getConfigPrefs(context).edit().putBoolean("enabled", enabled).commit();
    }

    /** CCPush.init(ctx, tag, alias, enableInBackground) */
    @Override
    public void bindAccount(Context context, String tag, String alias, boolean enableInBackground) {
        // Tag and alias go through addTags and setAlias, so each is still checked with isValidKey.
        // An invalid value refuses only its own request, and the silent-notify intent is sent
        // regardless.
        List<String> tags = new ArrayList<String>();
        tags.add(tag);
        addTags(context, tags);
        setAlias(context, alias);
        Intent intent = buildIntent(context, CCPushService.CMD_SILENT_NOTIFY);
        intent.putExtra("silent", enableInBackground);
        context.startService(intent);
    }

    /** CCPush.startPush */
    @Override
    public void start(Context context) {
        // A disabled app sends nothing at all, not even a result broadcast.
        if (!CCPushUtils.getConfigPrefs(context).getBoolean("enabled", true)) {
            return;
        }
        // The config is saved here only when no app id is stored yet, so a start without a prior
        // init still stores it before the login body is built.
        if (CCPushUtils.getAppId(context).length() == 0) {
            CCPushUtils.saveAppConfig(context, CCPushUtils.getCocosAid(context), CCPushUtils.getCocosCid(context));
        }
        Intent intent = buildIntent(context, CCPushService.CMD_START);
        // The service registers the app from this body and then, by falling through to CMD_SEND,
        // queues it like any other request.
        intent.putExtra("msg_id", 1003);
        intent.putExtra("package_body", CCPushUtils.buildRequestJson(1003, buildAppInfo(context, "login")));
        context.startService(intent);
    }

    /** CCPush.stopPush */
    @Override
    public void stop(Context context) {
        // Logout reuses msg_id 1003 with action logout, so only the action in the body separates
        // it from the login request.
        send(context, 1003, CCPushUtils.buildRequestJson(1003, buildAppInfo(context, "logout")));
    }

    /** CCPush.setTags */
    @Override
    public void addTags(Context context, List<String> tags) {
        sendTags(context, "set", tags);
    }

    /** CCPush.delTags */
    @Override
    public void removeTags(Context context, List<String> tags) {
        sendTags(context, "del", tags);
    }

    /** CCPush.setAccount */
    @Override
    public void setAlias(Context context, String alias) {
        AliasInfo info = CCPushUtils.buildAliasInfo(context);
        info.setAlias(alias);
        // The body is built before validation so that a refusal can hand the app the same request
        // it would have sent.
        String body = CCPushUtils.buildRequestJson(1005, info);
        if (!CCPushUtils.isValidKey(alias)) {
            refuse(context, 1005, body);
            return;
        }
        send(context, 1005, body);
    }

    /** CCPush.delAccount */
    @Override
    public void delAccount(Context context) {
        // Same 1005 message as setAlias, but the alias from buildAliasInfo is left as built: no
        // setAlias call and no key check.
        send(context, 1005, CCPushUtils.buildRequestJson(1005, CCPushUtils.buildAliasInfo(context)));
    }

    /** CCPush.setLocalTimer(showImmediately, millis, ticker, title, text) */
    @Override
    public int scheduleNotify(Context context, boolean showImmediately, long millis, String ticker, String title, String text) {
        // millis is the absolute due time (the example passes now + 1000). With showImmediately
        // true, the service's checkLocalTimers shows the timer on its next run whatever that time
        // is. The method always returns 0.
        Intent intent = buildTimerIntent(context, CCPushService.CMD_LOCAL_TIMER, millis, ticker, title, text);
        intent.putExtra("show_immediately", showImmediately);
        context.startService(intent);
        return 0;
    }

    /** CCPush.cancelLocalTimer(id, ticker, title, text) */
    @Override
    public int cancelLocalTimer(Context context, long id, String ticker, String title, String text) {
        // The id travels in the time extra, which the service's readTimer stores as the timer's
        // time. The timer handed to delOneLocalTimerFromCache therefore has this id as its time,
        // along with the ticker, title and text given here.
        context.startService(buildTimerIntent(context, CCPushService.CMD_CANCEL_TIMER, id, ticker, title, text));
        return 0;
    }

    /** CCPush.cancelAllLocalTimer */
    @Override
    public int cancelAllLocalTimer(Context context) {
        context.startService(buildIntent(context, CCPushService.CMD_CANCEL_ALL_TIMERS));
        return 0;
    }

    /** CCPush.setSilentTime */
    @Override
    public int setSilentTime(Context context, int startHour, int startMin, int endHour, int endMin) {
        Intent intent = buildIntent(context, CCPushService.CMD_SILENT_TIME);
        // The order is start hour, start minute, end hour, end minute; the service reads them back
        // by these indexes 0 to 3.
        intent.putExtra("silent_time", new int[] { startHour, startMin, endHour, endMin });
        context.startService(intent);
        return 0;
    }

    /** CCPush.delSilentTime */
    @Override
    public int delSilentTime(Context context) {
        context.startService(buildIntent(context, CCPushService.CMD_DEL_SILENT_TIME));
        return 0;
    }

    /** CCPush.sendImMessage(receiver, sessionId, msgId, content) */
    @Override
    public int sendImMessage(Context context, String receiver, String sessionId, String msgId, String content) {
        // Content that fails the size check returns 10001 at once with no broadcast, unlike the
        // tag and alias checks.
        if (!CCPushUtils.isValidContentSize(content)) {
            return ERROR_INVALID_PARAM;
        }
        String dvid = CCPushUtils.getUniqueId(context);
        PushPayload payload = new PushPayload();
        // The receiver fills both of the first two configure arguments, and the device's unique id
        // fills the third and the token. sessionId travels as the message content and the text
        // itself as the extra.
        payload.configure(receiver, receiver, dvid);
        payload.setToken(dvid);
        payload.setMsgId(msgId);
        payload.setAppId(CCPushUtils.getAppId(context));
        payload.setPackageName(context.getPackageName());
        payload.setMsgContent(sessionId);
        payload.setExtra(content);
        send(context, 1007, CCPushUtils.buildRequestJson(1007, payload));
        return 0;
    }

    private static PushAppCredentials buildAppInfo(Context context, String action) {
        PushAppCredentials info = CCPushUtils.buildAppRegisterInfo(context);
        info.setAction(action);
        return info;
    }

    private static void sendTags(Context context, String cmd, List<String> tags) {
        TagRequest request = CCPushUtils.buildTagRequest(context);
        request.setCmd(cmd);
        request.setTags(tags);
        String body = CCPushUtils.buildRequestJson(1004, request);
        // One invalid tag refuses the whole list: nothing is sent for the valid tags either, and a
        // single broadcast carries the full body.
        for (String tag : tags) {
            if (!CCPushUtils.isValidKey(tag)) {
                refuse(context, 1004, body);
                return;
            }
        }
        send(context, 1004, body);
    }

    /** 请求未发送: 以 send_flag 1 的结果广播通知应用 */
    private static void refuse(Context context, int msgId, String body) {
        // Goes out as a RECEIVE broadcast with send_flag 1 and code 10001, addressed to the
        // calling package with the refused msg id and body.
        CCPushUtils.sendResultBroadcast(context, "com.cocos.push.service.action.RECEIVE", 1, ERROR_INVALID_PARAM, msgId, body,
                context.getPackageName());
    }

    /**
     * Every server request is queued through CMD_SEND; the service saves it to its queue and sends
     * it once the connection is ready.
     */
    private static void send(Context context, int msgId, String body) {
        Intent intent = buildIntent(context, CCPushService.CMD_SEND);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("package_body", body);
        context.startService(intent);
    }

    private static Intent buildTimerIntent(Context context, int command, long time, String ticker, String title, String text) {
        Intent intent = buildIntent(context, command);
        intent.putExtra("time", time);
        intent.putExtra("ticker", ticker);
        intent.putExtra("title", title);
        intent.putExtra("text", text);
        return intent;
    }

    private static Intent buildIntent(Context context, int command) {
        // The service uses the calling package as the owner for timers, silent time and silent
        // notify, and as the target of the CMD_START login.
        Intent intent = CCPushUtils.buildServiceIntent(context);
        intent.putExtra("command", command);
        intent.putExtra("package", context.getPackageName());
        return intent;
    }
}
