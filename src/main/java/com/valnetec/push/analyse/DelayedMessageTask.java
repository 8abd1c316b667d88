/*
 * Runnable that builds an Android Message from its stored fields and posts it to the shared
 * ExecuteHandlerHolder handler, delayed when setDelay was given a positive value.
 */
package com.valnetec.push.analyse;

import android.os.Handler;
import android.os.Message;

public final class DelayedMessageTask implements Runnable {
	private int what = 0;
	private int arg1 = 0;
	private int arg2 = 0;
	private Object obj = null;
	private long delay = 0;

	DelayedMessageTask(int _what) {
		this.what = _what;
	}

	/**
	 * message 构造函数，what 固定为 2，arg1 与 arg2 固定为 0
	 * 
	 * @param _obj
	 *            Message.obj
	 */
	DelayedMessageTask(int _what, int _arg1, int _arg2, Object _obj) {
		this.what = 2;
		this.arg1 = 0;
		this.arg2 = 0;
		this.obj = _obj;
	}

	/**
	 * 设置该消息延迟执行时间
	 * 
	 * @param delayed
	 *            毫秒为单位的间隔时间
	 */
	public final void setDelay(long delayed) {
		this.delay = delayed;
	}

	@Override
	public final void run() {
		// Builds a new Message on each run, so the same task can be run again without re-sending
		// an already posted Message.
		Message out = new Message();
		out.what = what;
		out.arg1 = arg1;
		out.arg2 = arg2;
		out.obj = obj;
		Handler handler = ExecuteHandlerHolder.getHandler();
		// A zero or negative delay sends the message at once.
		if (delay > 0) {
			handler.sendMessageDelayed(out, delay);
		} else {
			handler.sendMessage(out);
		}
	}
}
