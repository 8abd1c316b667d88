package com.valnetec.push.android.http;

import org.apache.http.HttpEntity;

/**
 * 普通请求，默认 GET，无请求体
 * 
 */
public class HttpRequest extends HttpRequest2 {

    private final String url;

    public HttpRequest(String url) {
        this.url = url;
    }

    @Override
    public final String getUrl() {
        return url;
    }

    // 1 = GET
    @Override
    public int getMethod() {
        return 1;
    }

    @Override
    public HttpEntity getEntity() {
        return null;
    }
}
