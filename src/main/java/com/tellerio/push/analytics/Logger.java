/*
 * Writes log lines under one fixed tag. Debug lines appear only after setDebugEnabled(true);
 * warnings and errors are always written.
 */
package com.tellerio.push.analytics;

import android.util.Log;

public final class Logger {
	
	private static boolean debugEnabled = false;

	public static void setDebugEnabled(boolean on ) {
		Logger.debugEnabled = on;
	}
	
	public static void debug(String msg) {
		if (debugEnabled) {
			Log.d("Analytics4Push", msg);
		}
	}
	
	public static void warn(String msg) {
		Log.w("Analytics4Push", msg);
	}
	
	public static void error(String msg) {
		Log.e("Analytics4Push", msg);
	}
	
}
