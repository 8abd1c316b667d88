package com.cocos.push.service.cache2;

/**
 * 推送日志的另一个名字, 供同时引用 analytics Logger 的类使用
 */
public final class PushLogger extends Logger {
}
