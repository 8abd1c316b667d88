/*
 * Holds the ckid, dvid and ver strings of an init request as plain mutable fields; any field left
 * unset is null.
 */
package com.cocos.push.service.model;

/**
 * 初始化请求的设备信息
 */
public final class DeviceInfo {
    private String ckid;
    private String dvid;
    private String ver;

    public String getCkid() {
        return ckid;
    }

    public void setCkid(String ckid) {
        this.ckid = ckid;
    }

    public String getDvid() {
        return dvid;
    }

    public void setDvid(String dvid) {
        this.dvid = dvid;
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }
}
