package com.cocos.push.service.model;

import android.text.TextUtils;

/**
 * Plain holder. Setters accept anything, so call isValid before the values are used.
 */
public final class PushAppCredentials {

	private String appId;
	private String appKey;
	private String token;
	private String secret;
	private String alias;//别名

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	/**
	 * alias is optional. The other four must each be non-null and non-empty.
	 */
	public boolean isValid() {
		return !TextUtils.isEmpty(appId)
				&& !TextUtils.isEmpty(appKey)
				&& !TextUtils.isEmpty(secret)
				&& !TextUtils.isEmpty(token) ;
	}

	// 注册任务的其它名字: pkg=appKey, gameVer=token, channel=alias, action=secret

	public String getPkg() {
		return appKey;
	}

	public void setPkg(String pkg) {
		this.appKey = pkg;
	}

	public String getGameVer() {
		return token;
	}

	public void setGameVer(String gameVer) {
		this.token = gameVer;
	}

	public String getChannel() {
		return alias;
	}

	public void setChannel(String channel) {
		this.alias = channel;
	}

	public String getAction() {
		return secret;
	}
}
