/*
 * Reply to an app register, login or logout, holding retCode, appId, pkg and an action string.
 * Every field is mutable and starts as 0 or null.
 */
package com.cocos.push.service.model;

/**
 * 应用注册/登录/登出应答
 */
public final class LoginMessage {
    private int retCode;
    private String appId;
    private String pkg;
    private String action;

    public int getRetCode() {
        return retCode;
    }

    public void setRetCode(int retCode) {
        this.retCode = retCode;
    }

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

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
