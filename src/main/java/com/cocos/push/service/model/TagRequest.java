/*
 * Request to set or delete tags for one app: app id, package, a cmd string and the tag list. The
 * list reference is kept as passed, and nothing is validated.
 */
package com.cocos.push.service.model;

import java.util.List;

/**
 * 设置/删除标签请求
 */
public final class TagRequest {
    private String appId;
    private String pkg;
    private String cmd;
    private List<String> tags;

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

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }
}
