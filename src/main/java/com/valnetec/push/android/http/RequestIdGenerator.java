/*
 * Ids start at 1 and rise by one on each call, and they stay distinct across threads.
 */
package com.valnetec.push.android.http;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 请求 id 生成器（线程安全，递增）
 * 
 */
public final class RequestIdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger(0);

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
