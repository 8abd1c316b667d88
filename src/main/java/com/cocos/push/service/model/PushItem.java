/*
 * Describes one entry in a PushRequest app list: app id, package, game version, channel, version
 * and a time value. isValid checks only the three identifying strings.
 */
package com.cocos.push.service.model;

import android.text.TextUtils;

public final class PushItem {
    private String appId;
    private String pkg;
    private String gameVer;
    private String channel;
    private String ver;
    /**
     * A primitive long, so it reads 0 until setTime is called.
     */
    private long time;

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

    public String getGameVer() {
        return gameVer;
    }

    public void setGameVer(String gameVer) {
        this.gameVer = gameVer;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getVer() {
        return ver;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * appId, pkg and gameVer must each be non-null and non-empty. channel, ver and time are not checked.
     */
    public boolean isValid() {
        // TextUtils.isEmpty rejects only null and zero length, so a string of spaces counts as
        // present.
        return !TextUtils.isEmpty(appId)
                && !TextUtils.isEmpty(pkg)
                && !TextUtils.isEmpty(gameVer) ;
    }
}
