package com.cocos.push.service.model;

/**
 * 心跳应答, 带服务器下发的心跳策略
 */
public class HeartBeatResponse extends HeartBeatStrategy {
}
