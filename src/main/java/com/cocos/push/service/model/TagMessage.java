/*
 * Server reply to a tag command: retCode, the cmd and pkg it concerns, and separate lists of the
 * tags that succeeded and failed. The setters keep the list references passed in, so callers share
 * them, and a list never set is null.
 */
package com.cocos.push.service.model;

import java.util.List;

/**
 * 标签应答: 服务器报告成功的标签和失败的标签
 */
public final class TagMessage {
    private int retCode;
    private String cmd;
    private String pkg;
    private List<String> succeedTags;
    private List<String> failedTags;

    public int getRetCode() {
        return retCode;
    }

    public void setRetCode(int retCode) {
        this.retCode = retCode;
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public String getPkg() {
        return pkg;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public List<String> getSucceedTags() {
        return succeedTags;
    }

    public void setSucceedTags(List<String> succeedTags) {
        this.succeedTags = succeedTags;
    }

    public List<String> getFailedTags() {
        return failedTags;
    }

    public void setFailedTags(List<String> failedTags) {
        this.failedTags = failedTags;
    }
}
