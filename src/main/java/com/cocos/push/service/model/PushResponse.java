/*
 * Holds the fields of one received push message: ids, texts, target package, links, display flags,
 * a token and a JSON payload. Apart from getPayload, each accessor only reads or writes its own
 * field. toLogString builds a one-line summary of the code, message, app message and url for
 * logging.
 */
package com.cocos.push.service.model;

import org.json.JSONObject;

/**
 * A push message as received. vibrate, light and badge default to true, while showNotify,
 * clickable and debug default to false. A response that never sets a flag keeps these defaults.
 */
public final class PushResponse {
    private String appId;
    private String title;
    private String msg;
    private String msgId;
    private String code;
    private String appMsg;
    private String pkg;
    private String url;
    private boolean showNotify;
    private boolean clickable;
    private boolean vibrate = true;
    private boolean light = true;
    private boolean badge = true;
    private boolean debug;
    private String token;
    private JSONObject payload;
    private String deeplink;

    public String toLogString() {
        // The local builder is named msg, so the field has to be written as this.msg; a bare msg
        // would format the empty builder instead. Example: code "0" and msg "hi" with the rest
        // unset gives "CCBodyPushResponse=0, msg=hi, appMsg=null, url=null".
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
     * Creates and stores an empty JSONObject on first read, so it never returns null, and later
     * reads return the same object with any changes made to it. After setPayload(null), the next
     * read creates a fresh empty one. The return type is Object, so callers must cast it to use it
     * as JSON.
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

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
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

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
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

    public String getPkg() {
        return pkg;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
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

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public String getDeeplink() {
        return deeplink;
    }

    public void setDeeplink(String deeplink) {
        this.deeplink = deeplink;
    }

    /**
     * context is a plain String, not an Android Context. Of the four flags below, alertSound and
     * alertDelete start true, while openUrlConfirm and customAlert start false.
     */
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
