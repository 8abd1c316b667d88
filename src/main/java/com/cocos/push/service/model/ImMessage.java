/*
 * Plain holder for an incoming IM message: app id, package, message id, a context string, and a
 * session of type CCPushUtils. Every field is mutable and null until set.
 */
package com.cocos.push.service.model;

import com.cocos.push.service.CCPushUtils;

/**
 * 收到的IM消息, session 为发送方地址和会话
 */
public final class ImMessage {
    private String appId;
    private String pkg;
    /**
     * A String, unrelated to android.content.Context.
     */
    private String context;
    private String msgId;
    private CCPushUtils session;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPkg() {
        return pkg;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public CCPushUtils getSession() {
        return session;
    }

    public void setSession(CCPushUtils session) {
        this.session = session;
    }
}
