package com.cocos.push.service;

import com.cocos.push.service.model.ServerAddress;

import java.util.ArrayList;
import java.util.List;

/**
 * 推送连接的运行状态
 */
public final class CCExecute {
    /** socket 已连接 */
    public static volatile boolean connected = false;
    /** 初始化(1001)已成功 */
    public static volatile boolean initDone = false;
    /** 应用注册已全部完成, 可以发送其它请求 */
    public static volatile boolean ready = false;
    /** 待尝试的服务器列表 */
    public static List<ServerAddress> serverList = new ArrayList<ServerAddress>();
    /** 当前轮到的服务器序号 */
    public static int roundOfRetry = 0;
}
