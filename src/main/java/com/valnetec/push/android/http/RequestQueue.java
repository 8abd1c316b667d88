/*
 * Runs HTTP requests on RequestThread workers, at most five at once, and delivers their results
 * through a Handler. addRequest starts a worker right away while fewer than five are active;
 * otherwise it parks the worker in pending. When a worker finishes, it posts its request id to its
 * ResponseHandler. The handler removes the worker from active, promotes the oldest pending worker
 * and then calls the callback on the handler's looper thread.
 */
package com.valnetec.push.android.http;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * 网络请求队列
 * 
 */
public final class RequestQueue {

	/**
	 * Workers waiting for a free slot; startNextPending starts them in FIFO order.
	 */
	private List<RequestThread> pending = new ArrayList<RequestThread>();
	private List<RequestThread> active = new ArrayList<RequestThread>();
	private static RequestQueue instance = null;
	/**
	 * Cap on concurrently running workers. For example, a sixth addRequest while five are running
	 * goes to pending.
	 */
	private int maxConcurrent = 5;

	/**
	 * 获取RequestQueue实例
	 * 
	 * @return
	 */
	public static RequestQueue getInstance() {
		if (instance == null) {
			instance = new RequestQueue();
		}
		return instance;
	}

	protected RequestQueue() {
	}

	/**
	 * 将请求加入队列
	 * 
	 * @param httpRequest
	 * @param callback
	 */
	public final synchronized void addRequest(HttpRequest httpRequest,
			ResponseCallback callback) {
		if (active.size() < maxConcurrent) {
			synchronized (this) {
				RequestThread request = createWorker(httpRequest, callback);
				active.add(request);
				request.start();
			}
			return;
		}
		synchronized (this) {
			RequestThread request = createWorker(httpRequest, callback);
			pending.add(request);
		}
	}

	/**
	 * 根据RequestId从active队列中取出待处理的请求
	 * 
	 * @param id
	 * @return
	 */
	protected final RequestThread takeRequest(int id) {
		synchronized (this) {
			RequestThread request;
			for (int i = 0; i < active.size(); i++) {
				request = active.get(i);
				if (request != null && request.getRequest().getId() == id) {
					active.remove(i);
					return request;
				}
			}

			return null;
		}
	}

	private RequestThread createWorker(HttpRequest httpRequest,
			ResponseCallback callback) {

		// The handler binds to the calling thread's looper, so callbacks run on that thread. A
		// thread without a looper falls back to the main looper.
		Looper looper = Looper.myLooper();
		if (looper == null) {
			looper = Looper.getMainLooper();
		}

		Handler handler = new ResponseHandler(looper);
		RequestThread requestThread = new RequestThread(httpRequest, handler,
				callback);
		return requestThread;
	}

	protected final void startNextPending() {
		synchronized (this) {
			int pendingCount = pending.size();
			int activeCount = active.size();
			// Only one pending worker is promoted per completion, which keeps the active count at
			// or below the cap.
			if (pendingCount > 0 && activeCount < maxConcurrent) {
				RequestThread request = pending.get(0);
				if (request != null) {
					active.add(request);
					request.start();
				}

				// The head entry is removed even when it is null, so a null entry cannot block the
				// queue.
				pending.remove(0);
			}

		}
	}

	@SuppressLint("HandlerLeak")
	public final class ResponseHandler extends Handler {

		private RequestQueue queue;

		public ResponseHandler(Looper looper) {
			super(looper);
			queue = RequestQueue.this;
		}

		@Override
		public final void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			int requestId = bundle.getInt("REQUEST_ID");
			RequestThread requestThread = queue.takeRequest(requestId);
			if (requestThread == null) {
				return;
			}

			HttpRequest request = requestThread.getRequest();
			// The next pending worker is started before the callback runs, so the queue keeps
			// moving regardless of what the callback does.
			queue.startNextPending();
			if (request != null && requestThread.getCallback() != null) {
				boolean success;
				String data;
				bundle.getInt("STATUS_CODE");
				success = bundle.getBoolean("SUCCESS");
				if (success) {
					data = bundle.getString("DATA");
					requestThread.getCallback().onSuccess(data);
				} else {
					requestThread.getCallback().onFailure();
				}
			}
		}
	}

}
