/*
 * Checks what the SDK sends to an HttpCollector: analytics events at /p, click feedback at
 * /api/push_gather and the app list at /api/applist. Each test gets a fresh PushHost and a started
 * collector, and tearDown stops both. Bodies are read back through the collector, which inflates
 * zlib data, so the assertions search plain JSON text. ShadowCloseGuard error counts taken before
 * and after an upload check that it left nothing open.
 */
package com.cocos.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.cocos.CCPush;
import com.cocos.push.service.CCPushUtils;
import com.cocos.push.service.cache2.CacheManager;
import com.tellerio.push.analytics.Analytics4Push;
import com.tellerio.push.feedback.FeedbackStore;
import com.tellerio.push.feedback.PushPayload;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCloseGuard;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;

import stub.HttpCollector;

/** Analytics events, push feedback and the app list, uploaded to the HTTP collector. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private PushHost host;
    private final HttpCollector http = new HttpCollector(80);

    @Before
    public void setUp() throws Exception {
        host = new PushHost();
        http.start();
    }

    @After
    public void tearDown() throws Exception {
        http.stop();
        host.close();
    }

    private void startPush() throws Exception {
        CCPush.init(host.app);
        CCPush.startPush(host.app);
        host.waitForCall("onStartPush 0");
    }

    /**
     * Map of n entries k0 to k(n-1), each mapped to its index; for example, params(10) ends with
     * k9 mapped to 9.
     */
    private static HashMap<String, Object> params(int n) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < n; i++) {
            map.put("k" + i, i);
        }
        return map;
    }

    /** Records an event and waits until its upload has finished. */
    private void record(String eventId, HashMap<String, Object> params, int uploads) throws Exception {
        host.step();
        Analytics4Push.executeAnalytics(host.app, eventId, params);
        // EventUploader's private static eventUploadReady flag is read by reflection. The wait
        // needs both the upload count and this flag, so the next record begins only once the flag
        // is set again.
        Field ready = Class.forName("com.tellerio.push.analytics.EventUploader").getDeclaredField("eventUploadReady");
        ready.setAccessible(true);
        host.waitFor("upload " + eventId, () -> http.received("/p").size() >= uploads && ready.getBoolean(null));
    }

    @Test
    public void analyticsEventIsUploadedDeflatedThenDeleted() throws Exception {
        // "ev" plus 48 x's gives a 50-character id, which is accepted.
        String id50 = "ev" + new String(new char[48]).replace('\0', 'x');
        record(id50, params(10), 1);
        String first = http.received("/p").get(0);
        assertTrue(first, first.contains(id50) && first.contains("app1") && first.contains("\"k9\":9"));

        int open = ShadowCloseGuard.getErrors().size();
        record("ev_two", null, 2);
        String second = http.received("/p").get(1);
        // The second upload must not contain the first event again, which shows that uploaded
        // events were deleted.
        assertTrue(second, second.contains("ev_two") && !second.contains(id50));
        assertEquals("nothing left open by the upload", open, ShadowCloseGuard.getErrors().size());
    }

    @Test
    @Config(instrumentedPackages = "com.tellerio.push.analytics") // its System.currentTimeMillis() is the paused test clock
    public void eventsRecordedInTheSameMillisecondAreAllUploaded() throws Exception {
        // Offline, both events stay stored. Instrumenting the analytics package makes them share
        // one paused millisecond, and both must still be in the next upload.
        host.setOnline(false); // kept for the next upload
        Analytics4Push.executeAnalytics(host.app, "ev_one");
        Analytics4Push.executeAnalytics(host.app, "ev_same_time");
        host.setOnline(true);
        record("ev_next", null, 1);
        String body = http.received("/p").get(0);
        assertTrue(body, body.contains("ev_one") && body.contains("ev_same_time"));
    }

    @Test
    public void invalidAnalyticsEventsAreRefused() {
        // Seventeen characters of three UTF-8 bytes each, 51 bytes in all. It is refused though
        // far shorter in characters than the 50-character id accepted above.
        String id51 = new String(new char[17]).replace("\0", "\u4e8b"); // 17 chars, 51 bytes
        assertThrows(IllegalArgumentException.class, () -> Analytics4Push.executeAnalytics(host.app, ""));
        assertThrows(IllegalArgumentException.class, () -> Analytics4Push.executeAnalytics(host.app, id51));
        // Eleven parameters, one more than the ten accepted in the first test.
        assertThrows(IllegalArgumentException.class, () -> Analytics4Push.executeAnalytics(host.app, "e", params(11)));
    }

    @Test
    public void failedAnalyticsUploadKeepsEventsForTheNextUpload() throws Exception {
        // While /p answers 500, the event stays stored. After the failure is cleared, the third
        // upload carries both the kept event and the new one.
        http.fail("/p", 500);
        record("ev_kept", null, 2); // tried twice
        http.fail("/p", 0);
        record("ev_next", null, 3);
        String body = http.received("/p").get(2);
        assertTrue(body, body.contains("ev_kept") && body.contains("ev_next"));
    }

    @Test
    public void clickFeedbackIsUploadedThenDeleted() throws Exception {
        startPush();
        host.server.push("app1", new JSONObject().put("title", "T").put("msg", "M"), null);
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        host.waitFor("notification", () -> !shadowOf(nm).getAllNotifications().isEmpty());
        String msgId = host.server.received(1006).get(0).getJSONObject("msg").getString("msgid");
        assertNotNull(FeedbackStore.getInstance().loadContent(host.app, msgId));

        int open = ShadowCloseGuard.getErrors().size();
        // Sending the notification's content intent stands for the user's click.
        shadowOf(nm).getAllNotifications().get(0).contentIntent.send(); // the click
        host.waitFor("feedback", () -> http.received("/api/push_gather").size() == 1);
        JSONObject body = new JSONObject(http.received("/api/push_gather").get(0));
        JSONObject gather = body.getJSONObject("gather");
        // The feedback names the msgid, an app open type targeting this package, and a trigger
        // field.
        assertEquals(Arrays.asList(msgId, "app", host.app.getPackageName(), true), Arrays.asList(body.getString("msgid"),
                gather.getString("openType"), gather.getString("openTarget"), gather.has("trigger")));
        host.waitFor("feedback deleted", () -> FeedbackStore.getInstance().loadContent(host.app, msgId) == null);
        assertEquals("nothing left open by the feedback", open, ShadowCloseGuard.getErrors().size());
    }

    @Test
    public void clickOnFeedbackThatIsNotJsonKeepsIt() {
        // A payload that is not JSON comes back unchanged.
        assertEquals("not json", PushPayload.addGatherInfo("not json", true, "pkg"));
    }

    @Test
    public void appListIsUploadedAndNotSentAgainWithinThreeDays() throws Exception {
        startPush();
        host.waitFor("app list", () -> CacheManager.readDeviceSubmitTask(host.app) == null);
        assertEquals(1, http.received("/api/applist").size());
        JSONObject body = new JSONObject(http.received("/api/applist").get(0));
        JSONObject app = body.getJSONArray("applist").getJSONObject(0);
        assertEquals(Arrays.asList(CCPushUtils.getUniqueId(host.app), "app1", host.app.getPackageName(), "1.0", "ch1"),
                Arrays.asList(body.getString("dvid"),
                app.getString("appid"), app.getString("pkg"), app.getString("gamever"), app.getString("channel")));

        // A second start queues the app-list task again, but it is dropped without a second
        // request to /api/applist.
        CCPush.startPush(host.app);
        host.step();
        assertNotNull(CacheManager.readDeviceSubmitTask(host.app));
        host.waitFor("task dropped", () -> CacheManager.readDeviceSubmitTask(host.app) == null);
        assertEquals(1, http.received("/api/applist").size());
    }

    @Test
    public void failedAppListUploadIsKeptAndSentLater() throws Exception {
        // While /api/applist answers 500, the task stays stored after the answer is handled. The
        // next start sends it again, making two requests in all.
        http.fail("/api/applist", 500);
        startPush();
        host.waitFor("app list", () -> http.received("/api/applist").size() == 1);
        for (int i = 0; i < 10; i++) {
            host.step(); // the answer is handled
        }
        assertNotNull(CacheManager.readDeviceSubmitTask(host.app));

        http.fail("/api/applist", 0);
        CCPush.startPush(host.app);
        host.waitFor("app list sent", () -> CacheManager.readDeviceSubmitTask(host.app) == null);
        assertEquals(2, http.received("/api/applist").size());
    }
}
