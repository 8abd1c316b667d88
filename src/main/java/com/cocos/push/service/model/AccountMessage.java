/*
 * Holds the server's reply to an alias request: a return code, the alias concerned and its
 * package. retCode is 0 and the strings are null until set.
 */
package com.cocos.push.service.model;

/**
 * 别名应答
 */
public final class AccountMessage {
    private int retCode;
    private String alias;
    private String pkg;

    public int getRetCode() {
        return retCode;
    }

    public void setRetCode(int retCode) {
        this.retCode = retCode;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getPkg() {
        return pkg;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }
}
