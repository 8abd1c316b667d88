/*
 * Takes one event from the reporter onto the execute thread: committed events go straight to
 * UploadManager.uploadEvent, and the rest are appended to the current cache file, which is queued
 * for upload when it is created. ExecuteHandler calls saveToCache with high priority for events
 * whose upload failed.
 */
package com.valnetec.push.analyse;

import com.cocos.push.service.CCPushUtils;
import com.valnetec.push.android.http.CCLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/** 在执行线程上处理一条事件：立即上传，或写入缓存文件排队上传 */
public final class EventTask implements Runnable {

    // 只在执行线程上访问
    private static AnalyseCache cache = null;

    private final AnalyseEvent event;
    private final boolean commit;

    public EventTask(String status, boolean commit) {
        // A status has an empty description and no data.
        this(status, "", null, commit);
    }

    public EventTask(String id, String desc, Map<String, Object> data,
            boolean commit) {
        this.event = new AnalyseEvent(id, desc, data);
        this.commit = commit;
    }

    @Override
    public void run() {
        if (commit) {
            UploadManager.uploadEvent(event);
        } else {
            EventTask.saveToCache(event, false);
        }
    }

    /**
     * 把事件追加到缓存文件并排队上传，每个时间戳一个文件，排队后不再改写。
     * 首次使用时把上次进程遗留的缓存文件一并排队。
     */
    static void saveToCache(AnalyseEvent evt, boolean highPriority) {
        try {
            // The cache is built on the first save; PushHost nulls it between tests, so leftover
            // files are queued again.
            if (cache == null) {
                cache = new AnalyseCache("events");
                List<String> left = new ArrayList<String>();
                cache.saveList(left);
                for (String file : left) {
                    UploadManager.queueFile(file, false);
                }
            }
            // A file already on disk is read, inflated and extended, and an absent one starts a
            // new array.
            cache.refreshPath();
            boolean fresh = cache.isAbsent();
            JSONArray events = fresh ? new JSONArray() : new JSONArray(
                    CCPushUtils.inflateToString(CCPushUtils.readFileBytesFromPath(cache.getPath())));
            events.put(evt.toJson());
            if (cache.getFile() == null || !CCPushUtils.writeFileBytesToPath(
                    cache.getPath(), CCPushUtils.compressString(events.toString()))) {
                CCLog.e("save event " + evt.eventName + " failed");
                return;
            }
            // Only a new file is queued; later appends to the same path rely on that single queue
            // entry.
            if (fresh) {
                UploadManager.queueFile(cache.getPath(), highPriority);
            }
        } catch (Exception e) {
            // A corrupt or truncated file fails here, for example with DataFormatException from
            // inflating, and the event is not saved.
            CCLog.e("save event " + evt.eventName + " failed, " + e.getMessage());
        }
    }
}
