package com.cocos.push.service.model;

import android.text.TextUtils;

public final class PushItem {
    private String name;
    private String url;
    private String icon;
    private String desc;
    private String type;
    /**
     * Stays 0 when never set.
     */
    private long time;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * name, url and icon must each be non-null and non-empty. desc, type and time are not checked.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(name)
                && !TextUtils.isEmpty(url)
                && !TextUtils.isEmpty(icon) ;
    }

    // 设备提交任务的其它名字: appId=name, pkg=url, gameVer=icon, channel=desc

    public String getAppId() {
        return name;
    }

    public String getPkg() {
        return url;
    }

    public String getGameVer() {
        return icon;
    }

    public String getChannel() {
        return desc;
    }
}
