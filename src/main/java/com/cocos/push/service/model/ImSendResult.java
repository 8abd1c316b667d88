/*
 * Plain mutable holder for the outcome of an IM send: app id, message id, a context string, a
 * return code and a return message. retCode is 0 and the strings are null until set.
 */
package com.cocos.push.service.model;

/**
 * IM发送结果, 也用作消息回执
 */
public final class ImSendResult {
    private String appId;
    /**
     * A String, not an Android Context.
     */
    private String context;
    private String msgId;
    private int retCode;
    private String retMsg;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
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

    public int getRetCode() {
        return retCode;
    }

    public void setRetCode(int retCode) {
        this.retCode = retCode;
    }

    public String getRetMsg() {
        return retMsg;
    }

    public void setRetMsg(String retMsg) {
        this.retMsg = retMsg;
    }
}
