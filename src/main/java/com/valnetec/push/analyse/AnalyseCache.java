/*
 * Maps a named cache onto a directory under the storage root, which is a sandbox tree when
 * AnalyseConfig.getSessionId() returns "true" and a normal tree otherwise, and points at one file
 * inside it named by timestamp. The constructor sets the current path, refreshPath moves it to a
 * fresh timestamp, getFile creates that file on demand, and saveList collects the files already in
 * the directory.
 */
package com.valnetec.push.analyse;

import com.cocos.push.service.CCPushUtils;
import com.valnetec.push.android.http.CCLog;

import java.io.File;
import java.io.IOException;
import java.util.List;

public final class AnalyseCache {

	private String path;

	private String name;

	AnalyseCache(String n) {
		this.name = n;
		// Sets the path in the constructor, so getPath and getFile never see a null path.
		this.refreshPath();
	}

	private static String getBaseDir() {
		String root = CCPushUtils.getStorageRootPath();
		if ("true".equals(AnalyseConfig.getSessionId())) {
			return root + "joyCache/analyse/Sandbox/"
					+ AppInfo.getAppId();
		} else {
			return root + "joyCache/analyse/"
					+ AppInfo.getAppId();
		}
	}

	/**
	 * 将当前Cache下的所有文件保存到参数传入的List中。
	 * 
	 * @param list
	 *            保存文件的名称
	 */
	public void saveList(List<String> list) {
		if (!CCPushUtils.pathExists(AnalyseCache.getBaseDir() + "/"
				+ this.name, true)) {
			return;
		}
		File p = new File(AnalyseCache.getBaseDir() + "/" + this.name);
		CCPushUtils.collectFiles(p, list);
	}

	public boolean isAbsent() {
		if (CCPushUtils.pathExists(this.path, false)) {
			return false;
		} else {
			return true;
		}
	}

	public void refreshPath() {
		long ts = System.currentTimeMillis();
		// Example: name "events" and ts 1000 give "<base>/events/1000". Two calls within the same
		// millisecond produce the same path.
		this.path = AnalyseCache.getBaseDir() + "/" + this.name + "/" + ts;
	}

	public File getFile() {
		try {
			// Creates the file lazily. A null return means creation failed or threw, so callers
			// must check for it.
			if (!CCPushUtils.pathExists(this.path, false)) {
				if (!CCPushUtils.createFile(this.path)) {
					CCLog.d("get file failed " + this.path);
					return null;
				}
			}
		} catch (IOException e) {
			CCLog.e("make cache file failed, file name : " + this.path);
			return null;
		}

		return new File(this.path);
	}

	public String getPath() {
		return this.path;
	}
}
