/*
 * Adds an init return code to the heartbeat interval, timeout and retry count it inherits.
 */
package com.cocos.push.service.model;

/**
 * 初始化应答: 返回码和心跳策略
 */
public final class InitResponse extends HeartBeatResponse {
    private int retCode;

    public int getRetCode() {
        return retCode;
    }

    public void setRetCode(int retCode) {
        this.retCode = retCode;
    }
}
