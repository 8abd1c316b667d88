/*
 * Plain mutable holder for one local scheduled notification: a long time value, the target game
 * package, title, text, a custom parameter and a timeoutAvailable flag.
 */
package com.cocos.push.service.model;

/**
 * 本地定时通知
 */
public final class LocalTimer {
    /**
     * A long that is 0 until set; this class does not fix its unit or check its range.
     */
    private long time;
    private String customParam;
    private String gamePkg;
    /**
     * false when never set, like every boolean field.
     */
    private boolean timeoutAvailable;
    private String notifyText;
    private String notifyTitle;

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getCustomParam() {
        return customParam;
    }

    public void setCustomParam(String customParam) {
        this.customParam = customParam;
    }

    public String getGamePkg() {
        return gamePkg;
    }

    public void setGamePkg(String gamePkg) {
        this.gamePkg = gamePkg;
    }

    public boolean isTimeoutAvailable() {
        return timeoutAvailable;
    }

    public void setTimeoutAvailable(boolean timeoutAvailable) {
        this.timeoutAvailable = timeoutAvailable;
    }

    public String getNotifyText() {
        return notifyText;
    }

    public void setNotifyText(String notifyText) {
        this.notifyText = notifyText;
    }

    public String getNotifyTitle() {
        return notifyTitle;
    }

    public void setNotifyTitle(String notifyTitle) {
        this.notifyTitle = notifyTitle;
    }
}
