/*
 * Drives the analyse module through PushHost, whose steps each advance the main looper 100 ms, and
 * a stub collector that records request bodies by path. The tests cover immediate and cached
 * uploads, the validation limits, retry delays, inflating a truncated cache, settings kept across
 * a new SettingManager, and where the device id is stored.
 */
package com.cocos.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;
import android.os.SystemClock;

import com.cocos.CCPush;
import com.cocos.push.service.CCPushUtils;
import com.valnetec.push.analyse.AnalyseConfig;
import com.valnetec.push.analyse.SettingManager;
import com.valnetec.push.analyse.report.Reporter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.DataFormatException;

import stub.HttpCollector;

/** The analyse module: events uploaded to the collector, retries, and the settings it fetches. */
@RunWith(RobolectricTestRunner.class)
public class AnalyseTest {
    private PushHost host;
    private final HttpCollector http = new HttpCollector(80);
    private Reporter reporter;

    @Before
    public void setUp() throws Exception {
        host = new PushHost();
        http.start();
        reporter = AnalyseConfig.getEventReporter();
    }

    @After
    public void tearDown() throws Exception {
        http.stop();
        host.close();
    }

    /**
     * Steps until at least count bodies have reached path, failing after 1000 steps.
     */
    private void waitForUploads(String path, int count) throws Exception {
        host.waitFor(count + " uploads to " + path, () -> http.received(path).size() >= count);
    }

    private String eventId(int i) throws Exception {
        // Reads the id of the first event in the i-th upload body.
        return new JSONObject(http.received("/as/e").get(i)).getJSONArray("events").getJSONObject(0).getString("id");
    }

    private static String repeat(String s, int n) {
        // Replaces each of n NUL chars with s, so repeat("a", 3) gives "aaa".
        return new String(new char[n]).replace("\0", s);
    }

    private static Map<String, Object> data(int n, Object value) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < n; i++) {
            // Keys k0 up to k(n-1), all mapped to the same value.
            map.put("k" + i, value);
        }
        return map;
    }

    private static int cachedFiles() {
        // Counts the files in app1's events cache folder; an absent folder counts as 0.
        String[] files = new File(CCPushUtils.getStorageRootPath() + "joyCache/analyse/app1/events").list();
        return files == null ? 0 : files.length;
    }

    @Test
    public void committedEventsAreUploadedAtOnce() throws Exception {
        AnalyseConfig.init(host.app, "app1", "ch1");
        // Committed, so the event is uploaded without going through a cache file.
        reporter.reportEvent("level", "up", data(1, 7), true);
        waitForUploads("/as/e", 1);
        JSONObject body = new JSONObject(http.received("/as/e").get(0));
        JSONObject event = body.getJSONArray("events").getJSONObject(0);
        JSONObject app = body.getJSONObject("app");
        // The prefixed id, the data, the init values and the host's "1.0" version all arrive in
        // one body.
        assertEquals(Arrays.asList("cc_level", 7, "app1", "ch1", "1.0", true, true), Arrays.asList(event.getString("id"),
                event.getJSONObject("data").getInt("k0"), app.getString("appid"), app.getString("channel"),
                app.getString("version"), body.getJSONObject("device").has("dvid"), body.has("time")));

        // An id that already starts with cc_ arrives unchanged on this path.
        CCPushUtils.reportEvent("cc_push_x", data(1, "m1"), true);
        waitForUploads("/as/e", 2);
        assertEquals("cc_push_x", eventId(1));
    }

    @Test
    public void invalidEventsAreDropped() throws Exception {
        AnalyseConfig.init(host.app, "app1", "ch1");
        String id32 = repeat("a", 32);
        String value128 = repeat("\u00e9", 64); // 128 bytes
        // Each of the next seven calls breaks one rule: a hyphen, 33 chars, 21 entries, a Boolean,
        // a key with a space, an empty value, and a 129-byte value.
        reporter.reportEvent("bad-id", "", data(1, 1), true);
        reporter.reportEvent(id32 + "a", "", data(1, 1), true);
        reporter.reportEvent("ok", "", data(21, 1), true);
        reporter.reportEvent("ok", "", data(1, true), true);
        reporter.reportEvent("ok", "", Collections.<String, Object>singletonMap("bad key", 1), true);
        reporter.reportEvent("ok", "", data(1, ""), true);
        reporter.reportEvent("ok", "", data(1, value128 + "v"), true);
        // Every limit sits at its edge, so this call passes: 32 chars, 20 entries, and 128 bytes
        // in each value.
        reporter.reportEvent(id32, "", data(20, value128), true);
        waitForUploads("/as/e", 1);
        // Ten more steps, 1 s of looper time, give any wrongly accepted event time to arrive.
        for (int i = 0; i < 10; i++) {
            host.step();
        }
        assertEquals("cc_" + id32, eventId(0));
        assertEquals(1, http.received("/as/e").size());
    }

    @Test
    public void queuedEventsOfflineAndFailedUploadsAreRetriedAfterTheInterval() throws Exception {
        AnalyseConfig.init(host.app, "app1", "ch1");
        host.setOnline(false);
        long start = SystemClock.uptimeMillis();
        // Uncommitted while offline, the status should land only in a cache file.
        reporter.reportStatus("offline", false);
        host.waitFor("cached", () -> cachedFiles() == 1);
        for (int i = 0; i < 10; i++) {
            host.step();
        }
        assertEquals(0, http.received("/as/e").size());
        host.setOnline(true);
        waitForUploads("/as/e", 1);
        // At 100 ms per step, the 60 s wait uses about 600 of the 1000 steps waitFor allows.
        assertTrue(SystemClock.uptimeMillis() - start >= 60000);
        assertEquals("cc_offline", eventId(0));
        // Sent files are removed from the cache folder.
        host.waitFor("sent file deleted", () -> cachedFiles() == 0);

        // Committed uploads now fail with 500, so the event should come back as one cache file.
        http.fail("/as/e", 500);
        start = SystemClock.uptimeMillis();
        reporter.reportStatus("failed", true);
        host.waitFor("kept", () -> http.received("/as/e").size() == 2 && cachedFiles() == 1);
        http.fail("/as/e", 0);
        // The third upload carries the failed event, no sooner than 60 s after it was reported.
        waitForUploads("/as/e", 3);
        assertTrue(SystemClock.uptimeMillis() - start >= 60000);
        assertEquals("cc_failed", eventId(2));
    }

    @Test
    public void truncatedCacheIsAFormatError() throws Exception {
        // A one-element JSON array holding a 250-char string, compressed and then cut to half its
        // length.
        byte[] whole = CCPushUtils.compressString("[\"" + repeat("event", 50) + "\"]");
        FutureTask<String> inflate = new FutureTask<String>(() -> CCPushUtils.inflateToString(Arrays.copyOf(whole, whole.length / 2)));
        // A daemon thread with a 5 s bound, so an inflater that never returns fails the test with
        // a timeout instead of hanging the run.
        Thread thread = new Thread(inflate);
        thread.setDaemon(true);
        thread.start();
        try {
            inflate.get(5, TimeUnit.SECONDS);
            fail("inflated a truncated cache");
        } catch (ExecutionException e) {
            // Truncated input must end in DataFormatException rather than a result.
            assertTrue(e.getCause() instanceof DataFormatException);
        }
    }

    @Test
    public void settingsFetchedAtServiceStartSurviveANewSettingManager() throws Exception {
        // The retry interval is sent as the string "5", and upload_url points at path /as/x.
        http.serve("/as/s", "application/json", ("{\"status\":\"ok\",\"data\":{\"analyse\":{\"retry_interval\":\"5\","
                + "\"upload_url\":\"http://settings.example/as/x\"}}}").getBytes(StandardCharsets.UTF_8));
        CCPush.init(host.app);
        CCPush.startPush(host.app);
        host.waitFor("settings", () -> AnalyseConfig.getRetryInterval() == 5);
        String query = http.received("/as/s").get(0);
        // App id, version and channel travel as numbered query keys.
        assertTrue(query, query.contains("7=app1&") && query.contains("8=1.0&") && query.contains("9=ch1&"));

        // Drops the current SettingManager by reflection so that init builds a new one, which must
        // still report 5.
        Field instance = SettingManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        SettingManager.init("analyse");
        assertEquals(5, AnalyseConfig.getRetryInterval());
        reporter.reportStatus("s", true);
        // The status goes to the fetched path, not to /as/e.
        waitForUploads("/as/x", 1);
    }

    @Test
    public void deviceIdIsNotWrittenToPublicFolders() throws Exception {
        // External storage is mounted, so a write there would be possible.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AnalyseConfig.init(host.app, "app1", "ch1"); // the settings query carries the device id
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "clog").exists());
    }

    @Test
    public void deviceIdIsMadeWhenOneOfItsCachesIsNotJson() throws Exception {
        // The preference holds "{", which is not JSON, while the "clog" file in the cache folder
        // holds a valid object.
        host.app.getSharedPreferences("coco_pref", 0).edit().putString("cocouid", "{").commit();
        Files.write(new File(host.app.getCacheDir(), "clog").toPath(), "{\"uniqid\":\"u1\"}".getBytes());
        AnalyseConfig.init(host.app, "app1", "ch1");
        host.waitFor("settings", () -> http.received("/as/s").size() == 1);
        String query = http.received("/as/s").get(0);
        // Needs a non-empty value for key 47, followed by &.
        assertTrue(query, query.matches(".*[?&]47=[^&]+&.*"));
    }
}
