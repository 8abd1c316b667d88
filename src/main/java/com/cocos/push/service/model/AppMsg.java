/*
 * Holds one cached push message, with one field per app_msg_cache column, as AppMsgCacheDao reads
 * and writes it.
 */
package com.cocos.push.service.model;

public final class AppMsg {
    /**
     * The row's _id. It stays 0 on a message built for saving, because saveAppMsg does not write
     * it and the database assigns it.
     */
    private int id;
    private String pkg;// 包名
    private String appId;
    private String msgId;
    private String appMsg;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPkg() {
        return pkg;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getAppMsg() {
        return appMsg;
    }

    public void setAppMsg(String appMsg) {
        this.appMsg = appMsg;
    }

    @Override
    public String toString() {
        // Example: id 5 and pkg "a.b" with the rest unset gives "id=5, pkg=a.b, appId=null,
        // msgId=null, appMsg=null".
        StringBuilder sb = new StringBuilder();
        sb.append("id=");
        sb.append(id);
        sb.append(", pkg=");
        sb.append(pkg);
        sb.append(", appId=");
        sb.append(appId);
        sb.append(", msgId=");
        sb.append(msgId);
        sb.append(", appMsg=");
        sb.append(appMsg);
        return sb.toString();
    }
}
