/*
 * Sends queued analytics events and push feedback to their servers on one shared background
 * thread. Each kind has a ready flag. The flag is cleared before a job is queued and set again
 * only when that job posts its message through the handler, so at most one job of each kind is
 * queued or running. Nothing is queued while no network is available.
 */
package com.tellerio.push.analytics;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.cocos.push.service.CCPushUtils;
import com.tellerio.push.feedback.FeedbackStore;
import com.tellerio.push.feedback.PushPayload;
import com.tellerio.push.status.PushStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class EventUploader {
	
	/**
	 * Created on first use and shared by both kinds, so event and feedback jobs run one after
	 * another, never in parallel.
	 */
	private static ExecutorService executor;
	private static boolean eventUploadReady = true;
	private static boolean feedbackUploadReady = true;
	
	private static void execute(Runnable runnable) {
		if (executor == null) {
			executor = Executors.newSingleThreadExecutor();
		}
		executor.execute(runnable);
	}

	static void uploadEvents(final Context context) {
		if (!CCPushUtils.isNetworkAvailable(context))
			return;
		if (!eventUploadReady)
			return;
		
		// Cleared on the calling thread before queueing, so a second call made before the job ends
		// returns early.
		eventUploadReady = false;
		
		execute(new Runnable() {
			
			@Override
			public void run() {
				List<String> eventList = EventStore.getInstance().loadAndMarkEvents(context);
				if (eventList != null && eventList.size() > 0) {
					String log = EventRecorder.joinEvents(eventList);
					String url = "http://t.pushservice.example/p";
					// The batch is sent compressed. Success deletes the marked rows; failure sets
					// them back to pending so a later upload sends them again.
					PushStatus info = CCPushUtils.postWithZip(url, log, "");
					if (info.isDone()) {
						Logger.debug("Upload event sucess.");
						EventStore.getInstance().deleteMarkedEvents(context, true);
					} else {
						Logger.debug("Upload event error. " + info.getStatus().getCode());
						EventStore.getInstance().resetMarkedEvents(context);
					}
				}
				
				// Posted whether or not anything was loaded or sent, so an empty run still makes
				// the flag ready again.
				handler.sendEmptyMessage(18);
			}
		});
	}
	
	public static void uploadFeedback(final Context context) {
		if (!CCPushUtils.isNetworkAvailable(context))
			return;
		if (!feedbackUploadReady)
			return;
		
		feedbackUploadReady = false;
		
		execute(new Runnable() {
			
			@Override
			public void run() {
				ArrayList<String> eventList = FeedbackStore.getInstance().loadMarkedFeedback(context);
				// entries come in pairs: msgid, then content
				if (eventList != null && eventList.size() != 0) {
					// Entries alternate id and body, so six entries give three messages.
					int eventNumber = eventList.size() / 2;
					for(int k = 0;k<eventNumber;k++){
						String logId = eventList.get(k*2);
						String jsonGather = eventList.get(k*2 + 1);
						// The current time is added just before sending. A body that comes back
						// empty or null is skipped.
						jsonGather = PushPayload.addTimeNow(jsonGather);
						if (TextUtils.isEmpty(jsonGather))
							continue;
						
						String url = "http://push.intf.pushservice.example/api/push_gather";
						PushStatus info = CCPushUtils.postJson(url, jsonGather, "");
						if (info.isDone()) {
							Logger.debug("Upload feedback sucess.");
							// Only messages sent successfully are deleted; failed ones keep status
							// 1 and are loaded again on the next run.
							FeedbackStore.getInstance().deleteFeedback(context, logId);
						} else {
							Logger.debug("Upload feedback error." + "msgId:" + logId + "..code:" + info.getStatus().getCode());
						}
					}
				}
				
				handler.sendEmptyMessage(19);
			}
		});
	}
	
	// re-enables the matching upload once a run has finished
	private static Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 18 is the code the event job posts and 19 the code the feedback job posts; any other
			// message changes nothing.
			if (msg.what == 18) {
				eventUploadReady = true;
			} else if (msg.what == 19) {
				feedbackUploadReady = true;
			}
		}
	};
}
