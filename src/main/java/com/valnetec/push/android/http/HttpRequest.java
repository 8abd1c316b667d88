/*
 * Each request takes the next id from RequestIdGenerator when it is built; the base class sends
 * GET with no entity, and getMethod and getEntity stay overridable.
 */
package com.valnetec.push.android.http;

import org.apache.http.HttpEntity;

/**
 * HTTP请求: 普通请求，默认 GET，无请求体
 * 
 */
public class HttpRequest {
    private int id;

    private final String url;

    public HttpRequest(String url) {
        id = RequestIdGenerator.nextId();
        this.url = url;
    }

    public final String getUrl() {
        return url;
    }

    // 1 = GET
    public int getMethod() {
        return 1;
    }

    public HttpEntity getEntity() {
        return null;
    }

    public final int getId() {
        return id;
    }
}
