package com.cocos.push.service.model;

import org.json.JSONObject;

/**
 * A push message as received. vibrate, light and badge default to true, while showNotify,
 * clickable and silent default to false. A response that never sets a flag keeps these defaults.
 */
public final class PushResponse {
    private String messageId;
    private String title;
    private String msg;
    private String body;
    private String code;
    private String appMsg;
    private String extra;
    private String url;
    private boolean showNotify;
    private boolean clickable;
    private boolean vibrate = true;
    private boolean light = true;
    private boolean badge = true;
    private boolean silent;
    private String token;
    private JSONObject payload;
    private String deeplink;

    /**
     * The local builder shadows the msg field, hence this.msg. Only code, msg, appMsg and url go
     * into the log line; title, body, token and payload are left out.
     */
    public String toLogString() {
        StringBuilder msg = new StringBuilder();
        return msg.append(String.format("CCBodyPushResponse=%s, msg=%s, appMsg=%s, url=%s", code, this.msg, appMsg, url)).toString();
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Creates an empty JSONObject on first access, so this never returns null. The created object
     * is kept, so later changes to it persist. The return type is Object, so callers cast to
     * JSONObject.
     */
    public Object getPayload() {
        if (payload == null) {
            payload = new JSONObject();
        }
        return payload;
    }

    public void setPayload(JSONObject payload) {
        this.payload = payload;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getAppMsg() {
        return appMsg;
    }

    public void setAppMsg(String appMsg) {
        this.appMsg = appMsg;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isShowNotify() {
        return showNotify;
    }

    public void setShowNotify(boolean showNotify) {
        this.showNotify = showNotify;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public boolean isVibrate() {
        return vibrate;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public boolean isLight() {
        return light;
    }

    public void setLight(boolean light) {
        this.light = light;
    }

    public boolean isBadge() {
        return badge;
    }

    public void setBadge(boolean badge) {
        this.badge = badge;
    }

    public boolean isSilent() {
        return silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public String getDeeplink() {
        return deeplink;
    }

    public void setDeeplink(String deeplink) {
        this.deeplink = deeplink;
    }

    // 同一条消息的其它名字: appId=messageId, pkg=extra, msgId=body, openUrl=url,
    // openApp=deeplink, alertVibrate=vibrate, debug=silent, params=payload

    public String getAppId() {
        return messageId;
    }

    public void setAppId(String appId) {
        this.messageId = appId;
    }

    public String getPkg() {
        return extra;
    }

    public void setPkg(String pkg) {
        this.extra = pkg;
    }

    public String getMsgId() {
        return body;
    }

    public void setMsgId(String msgId) {
        this.body = msgId;
    }

    public String getOpenUrl() {
        return url;
    }

    public void setOpenUrl(String openUrl) {
        this.url = openUrl;
    }

    public String getOpenApp() {
        return deeplink;
    }

    public void setOpenApp(String openApp) {
        this.deeplink = openApp;
    }

    public boolean isAlertVibrate() {
        return vibrate;
    }

    public void setAlertVibrate(boolean alertVibrate) {
        this.vibrate = alertVibrate;
    }

    public boolean isDebug() {
        return silent;
    }

    public void setDebug(boolean debug) {
        this.silent = debug;
    }

    public Object getParams() {
        return getPayload();
    }

    public void setParams(JSONObject params) {
        this.payload = params;
    }

    private String context;
    private String iconUrl;
    private boolean openUrlConfirm;
    private boolean customAlert;
    private boolean alertSound = true;
    private boolean alertDelete = true;

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public boolean isOpenUrlConfirm() {
        return openUrlConfirm;
    }

    public void setOpenUrlConfirm(boolean openUrlConfirm) {
        this.openUrlConfirm = openUrlConfirm;
    }

    public boolean isCustomAlert() {
        return customAlert;
    }

    public void setCustomAlert(boolean customAlert) {
        this.customAlert = customAlert;
    }

    public boolean isAlertSound() {
        return alertSound;
    }

    public void setAlertSound(boolean alertSound) {
        this.alertSound = alertSound;
    }

    public boolean isAlertDelete() {
        return alertDelete;
    }

    public void setAlertDelete(boolean alertDelete) {
        this.alertDelete = alertDelete;
    }
}
