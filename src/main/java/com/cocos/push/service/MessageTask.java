package com.cocos.push.service;

/**
 * 投递给 EventBus 的任务: 0 连接, 2 连接成功, 3 连接失败, 4 收到包, 7 发送包, 8 心跳
 */
public final class MessageTask {
    final int what;
    final int arg1;
    final int arg2;
    final Object obj;

    public MessageTask(int what) {
        this(what, 0, 0, null);
    }

    public MessageTask(int what, int arg1, int arg2, Object obj) {
        this.what = what;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.obj = obj;
    }
}
