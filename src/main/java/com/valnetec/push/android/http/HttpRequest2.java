package com.valnetec.push.android.http;

import org.apache.http.HttpEntity;

/**
 * HTTP请求
 * 
 */
public abstract class HttpRequest2 {
	private int id;

	public HttpRequest2() {
		id = RequestIdGenerator.nextId();
	}

	public abstract String getUrl();

	public abstract int getMethod();

	public abstract HttpEntity getEntity();

	public final int getId() {
		return id;
	}
}
