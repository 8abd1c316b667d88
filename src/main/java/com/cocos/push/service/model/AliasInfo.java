/*
 * Carries the app id, package and alias of an alias request as plain mutable fields with no
 * checks; unset fields stay null.
 */
package com.cocos.push.service.model;

/**
 * 设置/删除别名请求
 */
public final class AliasInfo {
    private String appId;
    private String pkg;
    private String alias;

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

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}
