/*
 * Carries the app id, package, game version, action and optional channel for one app, and isValid
 * checks that the required four are present.
 */
package com.cocos.push.service.model;

import android.text.TextUtils;

public final class PushAppCredentials {

	private String appId;
	private String pkg;
	private String gameVer;
	private String action;
	private String channel;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getPkg() {
		return pkg;
	}

	public void setPkg(String pkg) {
		this.pkg = pkg;
	}

	public String getGameVer() {
		return gameVer;
	}

	public void setGameVer(String gameVer) {
		this.gameVer = gameVer;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	/**
	 * channel is optional. The other four must each be non-null and non-empty.
	 */
	public boolean isValid() {
		// TextUtils.isEmpty checks only null and zero length, so a value made of spaces passes.
		return !TextUtils.isEmpty(appId)
				&& !TextUtils.isEmpty(pkg)
				&& !TextUtils.isEmpty(action)
				&& !TextUtils.isEmpty(gameVer) ;
	}
}
