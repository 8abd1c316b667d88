/*
 * Plain holder of three int fields, all 0 until set. TimerHelper adds interval and timeout and
 * multiplies by 1000 to get an alarm delay in milliseconds.
 */
package com.cocos.push.service.model;

/**
 * 心跳策略: 间隔秒数, 超时秒数, 重试次数
 */
public class HeartBeatStrategy {
    private int interval;
    private int timeout;
    private int retrys;

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getRetrys() {
        return retrys;
    }

    public void setRetrys(int retrys) {
        this.retrys = retrys;
    }
}
