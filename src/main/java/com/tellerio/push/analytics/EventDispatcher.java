/*
 * Sends calls from the public entry point to one lazily created EventRecorder, which is held in a
 * single static field.
 */
package com.tellerio.push.analytics;

import android.content.Context;

import java.util.HashMap;

final class EventDispatcher {

	private static EventRecorder recorder = null;
	
	/**
	 * Synchronized so that concurrent first calls still create only one recorder.
	 */
	private synchronized static EventRecorder getRecorder() {
		if (recorder == null) {
			recorder = new EventRecorder();
		}
		return recorder;
	}

	public static void setDebugMode(boolean enable) {
		// Creates the recorder as a side effect; the flag itself is stored in Logger.
		getRecorder();
		Logger.setDebugEnabled(enable);
	}
	
	public static void recordEvent(Context context, String eventId) {
		getRecorder().record(context, eventId, null);
	}
	
	public static void recordEventWithParams(Context context,
			String eventId, HashMap<String, Object> params) {
		getRecorder().record(context, eventId, params);
	}
	
}
