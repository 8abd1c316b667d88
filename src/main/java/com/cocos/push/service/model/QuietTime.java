/*
 * Holds one package's quiet period as separate start and end hours and minutes. QuietHoursManager
 * turns each pair into hour*60+minute, includes the start, excludes the end, and wraps past
 * midnight when the start is later.
 */
package com.cocos.push.service.model;

/**
 * 应用的静默时间段
 */
public final class QuietTime {
    private String pkg;
    private int startHour;
    private int startMinute;
    private int endHour;
    private int endMinute;

    /**
     * Leaves every time at 0 and pkg null, so an unset period runs from 00:00 to 00:00 and is
     * empty.
     */
    public QuietTime() {
    }

    /**
     * No range checks are made: a value such as startHour 1 with startMinute 75 is stored as given
     * and counts as minute 135.
     */
    public QuietTime(String pkg, int startHour, int startMinute, int endHour, int endMinute) {
        this.pkg = pkg;
        this.startHour = startHour;
        this.startMinute = startMinute;
        this.endHour = endHour;
        this.endMinute = endMinute;
    }

    public String getPkg() {
        return pkg;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public int getStartHour() {
        return startHour;
    }

    public void setStartHour(int startHour) {
        this.startHour = startHour;
    }

    public int getStartMinute() {
        return startMinute;
    }

    public void setStartMinute(int startMinute) {
        this.startMinute = startMinute;
    }

    public int getEndHour() {
        return endHour;
    }

    public void setEndHour(int endHour) {
        this.endHour = endHour;
    }

    public int getEndMinute() {
        return endMinute;
    }

    public void setEndMinute(int endMinute) {
        this.endMinute = endMinute;
    }
}
