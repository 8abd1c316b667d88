/*
 * Sends analytics data to the configured upload URL: single events at once, and compressed cache
 * files through two in-memory queues. queueFile pushes a path onto a list head and asks
 * EventManager to schedule a run, which calls uploadPending. uploadPending sends one file, taking
 * the low-priority list only when the high one is empty. All sends go through postData, which
 * applies the disabled and Wi-Fi-only settings and passes a compressed payload and callback to
 * RequestQueue. Network failures reschedule after the retry interval, and unreadable files are
 * handed to CCPushUtils.deleteEmptyFile and dropped.
 */
package com.valnetec.push.analyse;

import com.valnetec.push.android.http.ByteArrayRequest;
import com.valnetec.push.android.http.CCLog;
import com.valnetec.push.android.http.RequestQueue;
import com.valnetec.push.android.http.ResponseCallback;
import com.cocos.push.service.CCPushUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UploadManager {
    
    /**
     * Static queues shared by scheduled runs and response callbacks. Index 0 is sent next, so the
     * most recently queued file goes first.
     */
    private static List<String> highPriorityFiles = new ArrayList<String>();
    private static List<String> lowPriorityFiles = new ArrayList<String>();
    
    /**
     * upload the next queued data file, high priority files first
     */
    public static void uploadPending() {
        if (highPriorityFiles.isEmpty() && lowPriorityFiles.isEmpty()) {
            return;
        }
        
        CCLog.d("start upload");
        // NetworkState reports "none" when no connection is available; any other state counts as
        // online here.
        final boolean isOnline = "none" != NetworkState.getNetworkState();
        
        if (!isOnline) {
            int retryTime = AnalyseConfig.getRetryInterval();
            CCLog.d("upload failed for net, try in " + retryTime + " secends");
            // The interval is in seconds and scheduleUpload takes milliseconds, so 30 becomes
            // 30000.
            EventManager.getInstance().scheduleUpload(retryTime * 1000);
            
            return; // retry later if network is not available
        }
        
        // Only one file is handled per run; the success callback schedules the next run while
        // files remain.
        if (!highPriorityFiles.isEmpty()) {            
            UploadManager.uploadFromQueue(highPriorityFiles, true);
        } else if (!lowPriorityFiles.isEmpty()) {
            UploadManager.uploadFromQueue(lowPriorityFiles, false);
        }
        
    }
    
    /**
     * upload an event in time.
     * if it is failed to upload or exception occured, save it for retry later
     * 
     * @param evt the event info that need to upload
     */
    public static void uploadEvent(final AnalyseEvent evt) {
        try {
            CCLog.d("upload event " + evt.eventName);
            JSONArray events = new JSONArray();
            events.put(evt.toJson());
            
            JSONObject payload = buildUploadPayload(events);

            // A false return means no request was queued (disabled, Wi-Fi-only while not on Wi-Fi,
            // or a build error); onFailure fires later for a queued request. Both paths, and any
            // exception, hand the event to saveEventForRetry.
            boolean success = UploadManager.postData(payload.toString(), new ResponseCallback() {

                @Override
                public void onSuccess(String result) {                    
                    CCLog.d("upload event " + evt.eventName + " success");
                }

                @Override
                public void onFailure() {
                    CCLog.d("upload event failed 2 " + evt.eventName + ", save it");
                    saveEventForRetry(evt);
                }
            });
            
            if (!success) {
                CCLog.d("upload event failed 1 " + evt.eventName + ", save it");
                saveEventForRetry(evt);
            }
            
        } catch (Exception e) {
            CCLog.e("upload event failed eventId is " + evt.eventName + " for " + e.getMessage());
            saveEventForRetry(evt);
        }        
    }

    /**
     * save the failure upload event for try later
     * 
     * @param evt AnalyseEvent
     */
    public static void saveEventForRetry(AnalyseEvent evt) {
        // The event is wrapped in a DelayedMessageTask and passed to EventDispatcher; the numeric
        // arguments are passed through unchanged.
        EventDispatcher.dispatch(new DelayedMessageTask(2, 0, 0, evt));
    }
    
    /**
     * Queue data file for uploading wait pending
     * 
     * @param file path of the data file
     * @param highPriority HightPriority files will upload first
     */
    public static void queueFile(String file, boolean highPriority) {
        if (highPriority) {
            CCLog.d("upload high level file " + file);
            // Inserting at the head means a newly queued file is sent before older ones of the
            // same priority.
            highPriorityFiles.add(0, file);
        } else {
            CCLog.d("upload low level file " + file);
            lowPriorityFiles.add(0, file);
        }
        // A zero delay asks for an upload run as soon as EventManager schedules it.
        EventManager.getInstance().scheduleUpload(0);
    }
    
    /**
     * upload file from queue head
     * 
     * @param fileQueue CacheFile list
     * @param highPriority the upload priority
     */
    private static void uploadFromQueue(List<String> fileQueue, boolean highPriority) {
        if (fileQueue.isEmpty()) {
            return;
        }
        
        // The file is only read here; it leaves the queue only for result 0 or 1 below.
        String file = fileQueue.get(0);
        CCLog.d("start upload file " + file);
        int ret = uploadFile(file, highPriority);
        switch (ret) {
        case 0:
            CCLog.d("upload file " + file);
            // Result 0 only means the request was queued. The success callback deletes the file,
            // and the failure callback puts it back at the head.
            fileQueue.remove(0);
            break;
        case 1:
            CCLog.d("upload file " + file + " failed for bad file");
            CCPushUtils.deleteEmptyFile(file); // delete it
            fileQueue.remove(0);
            break;
        // postData declined to send, so the file stays at the head and is retried after the
        // interval.
        case 2:
            int retryTime = AnalyseConfig.getRetryInterval();
            CCLog.d("upload file " + file + " failed for net, retry in " + retryTime + " seconds");
            EventManager.getInstance().scheduleUpload(retryTime * 1000);
            break;
        // uploadFile produces only 0, 1 or 2.
        default:
            break;
        }
    }
    
    /**
     * upload file
     * 
     * @param file file name
     * @param highPriority upload priority
     * @return 0:ok, 1:data file error, 2:net error
     */
    private static int uploadFile(final String file, final boolean highPriority) {
        try {
            JSONObject payload = null;
            
            byte[] data = null;
            // An unreadable file leaves payload null, which is reported as result 1, a bad file.
            if ((data = CCPushUtils.readFileBytesFromPath(file)) == null) {
                CCLog.e("failed to upload file [" + file + "] load cache failed");
            } else {
                // The file holds a compressed JSON array of events; a failure to inflate or parse
                // throws and also yields result 1.
                String content = CCPushUtils.inflateToString(data);                
                JSONArray events = new JSONArray(content);                
                payload = UploadManager.buildUploadPayload(events);
            }
            
            if (payload == null) {
                CCLog.d("faild for makeupload");
                return 1;
            }
            
            boolean success = UploadManager.postData(payload.toString(), new ResponseCallback() {

                @Override
                public void onSuccess(String result) {
                    CCLog.d("upload file " + file + " success");
                    CCPushUtils.deleteEmptyFile(file);
                    
                    // Chains uploads one file at a time, one second apart, until both queues are
                    // empty.
                    if (!highPriorityFiles.isEmpty() || !lowPriorityFiles.isEmpty()) {
                        // continue with the remaining queued files
                        EventManager.getInstance().scheduleUpload(1000);
                    }
                }

                @Override
                public void onFailure() {
                    if (highPriority) {
                        // Re-added because uploadFromQueue already removed the file after the 0
                        // result.
                        highPriorityFiles.add(0, file);
                    } else {
                        lowPriorityFiles.add(0, file);
                    }
                    
                    int retryTime = AnalyseConfig.getRetryInterval();                    
                    CCLog.d("upload file " + file + " failed for net\uff0c retry in " + retryTime + " seconds");
                    EventManager.getInstance().scheduleUpload(retryTime * 1000);
                }
            });
            
            if (!success) {
                return 2;
            }
        } catch (Exception e) {
            CCLog.d("upload file [" + file + "] failed, " + e.getMessage());
            // Any exception here counts as a bad file, so the caller passes it to deleteEmptyFile
            // and removes it from the queue.
            return 1;
        }
        
        return 0;
    }
    
    /**
     * make upload payload
     * 
     * @param events the events to upload
     * @return upload payload
     * @throws JSONException
     */
    private static JSONObject buildUploadPayload(JSONArray events) throws JSONException {
        // The payload holds the events array plus the device info, app info and send time that
        // every upload carries.
        JSONObject payload = new JSONObject();
        payload.put("events", events);         // event
        payload.put("device", DeviceInfo.getDeviceInfo());  // device info
        
        // application info
        JSONObject appInfo = AppInfo.getCommonJson();
        payload.put("app", appInfo);
        
        // Seconds sent as a string: 1234567 ms becomes "1234".
        payload.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        
        return payload;
    }
    
    /**
     * upload data to server
     * 
     * @param data the data to upload
     * @param cb ResponseCallback
     * @return is success
     */
    private static boolean postData(String data, ResponseCallback cb) {
        
        // Returning false before any network work makes every caller keep the data for a later
        // retry.
        if (AnalyseConfig.isDisabled()) {
            CCLog.d("setting disable upload\uff0ccancel it");
            return false;
        }
        
        String netState = NetworkState.getNetworkState();
        // With the Wi-Fi-only setting on, any state other than "wifi" defers the upload.
        if (AnalyseConfig.isWifiOnly() && netState != "wifi") {
            CCLog.d("setting set upload on wifi only, net state is " + netState + ", upload later");
            return false;
        }
        
        try {
            CCLog.d("upload data " + data);
            
            CCLog.d("upload URL " + AnalyseConfig.getUploadUrl());
            // The body is the compressed JSON text. Returning true only means the request was
            // queued; the outcome arrives later through cb.
            ByteArrayRequest request = new ByteArrayRequest(AnalyseConfig.getUploadUrl(), CCPushUtils.compressString(data));
            RequestQueue.getInstance().addRequest(request, cb);
            
            return true;
        } catch (Exception e) {
            CCLog.d("process upload event failed");
        }
        return false;
    }
}
