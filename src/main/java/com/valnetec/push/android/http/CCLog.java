/*
 * Android log wrappers with fixed tags. Info and error messages always print, while debug messages
 * print only after setDebugMode(true).
 */
package com.valnetec.push.android.http;

import android.util.Log;

/**
 * 日志工具类
 * 
 */
public class CCLog {

	private static final String CCLogTag = "CocoHttp";
	private static final String CCLogTagDebug = "CocoHttpDebug";
	private static final String CCLogTagError = "CocoHttpError";
	
	/**
	 * Shared by every caller; false by default.
	 */
	private static boolean CCDebugModel = false;

	public static void setDebugMode(boolean debug) {
		CCDebugModel = debug;
	}

	public static void i(String msg) {
		Log.i(CCLogTag, msg);
	}

	public static void d(String msg) {
		if (CCDebugModel) {
			Log.d(CCLogTagDebug, msg);
		}
	}

	public static void e(String msg) {
		Log.e(CCLogTagError, msg);
	}

}
