/*
 * HTTP request that always reports method code 2, which RequestThread sends as a POST with the
 * stored byte array as its body.
 */
package com.valnetec.push.android.http;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;

/**
 * 二进制请求 
 *  
 */
public final class ByteArrayRequest extends HttpRequest {

    private byte[] body = null;

    public ByteArrayRequest(String url, byte[] data) 
    {
        super(url);
        this.body = data;
    }

    // 2 = POST
    @Override
    public final int getMethod() 
    {
        return 2;
    }

    @Override
    public final HttpEntity getEntity() 
    {
        // A null body yields a null entity, so the POST goes out without a body.
        if (null == body) {
            return null;
        }

        try {
            return new ByteArrayEntity(body);
        } catch (Exception err) {
            err.printStackTrace();
        }
        
        return null;
    }
}
