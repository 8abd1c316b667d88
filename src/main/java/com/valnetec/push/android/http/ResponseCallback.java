/*
 * Result callback for RequestQueue requests, invoked on the handler's looper thread.
 */
package com.valnetec.push.android.http;

/**
 * HTTP请求结果回调接口
 * 
 */
public interface ResponseCallback {
	void onSuccess(String data);

	void onFailure();
}
