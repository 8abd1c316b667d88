/*
 * Drives the push SDK end to end under Robolectric, with a fresh PushHost for each test. Most
 * tests go through startPush, then call a CCPush entry point. They check either the requests the
 * stub server recorded under each message code or the callback lines the RecordingReceiver
 * collected, in order. Some tests close the host and build a new one to stand for a new process.
 * Those tests check what survives in preferences, cache files and the debug log folder. Waiting is
 * done by polling through host.waitFor, waitForCall, waitForRequests and host.step.
 */
package com.cocos.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.cocos.CCPush;
import com.cocos.push.service.CCPushUtils;
import com.cocos.push.service.PushPackage;
import com.cocos.push.service.TimerHandler;
import com.cocos.push.service.TimerManager;
import com.cocos.push.service.cache2.CacheManager;
import com.cocos.push.service.cache2.FileHelper;
import com.cocos.push.service.cache2.LogWriter;
import com.cocos.push.service.cache2.Logger;
import com.cocos.push.service.model.ServerAddress;
import com.tellerio.push.feedback.FeedbackStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/** The push jobs, through CCPush, the service, the stub push server and the app's receiver. */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    /**
     * Reassigned inside the tests that simulate a new process, so tearDown always closes whichever
     * host is current at the end.
     */
    private PushHost host;

    @Before
    public void setUp() throws Exception {
        host = new PushHost();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /**
     * Common prelude: init, start, then block until the receiver records a successful start, so
     * callers can assume the register and login requests have already been made.
     */
    private void startPush() throws Exception {
        CCPush.init(host.app);
        CCPush.startPush(host.app);
        host.waitForCall("onStartPush 0");
    }

    @Test
    public void startPushInitsRegistersAndLogsIn() throws Exception {
        startPush();
        // Exactly one 1001 request, and the 1003 requests carry register then login in that order,
        // both naming app1.
        assertEquals(1, host.server.received(1001).size());
        assertEquals(Arrays.asList("register", "login"), host.requestField(1003, "action"));
        assertEquals(Arrays.asList("app1", "app1"), host.requestField(1003, "appid"));
    }

    @Test
    public void disabledSdkStartsNoPush() {
        // init with false turns the SDK off, so startPush must not start any service at all.
        CCPush.init(host.app, false);
        CCPush.startPush(host.app);
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void stopPushLogsOut() throws Exception {
        startPush();
        CCPush.stopPush(host.app);
        host.waitForCall("onStopPush 0");
        // Index 2 because register and login already occupy the first two 1003 entries.
        assertEquals("logout", host.requestField(1003, "action").get(2));
    }

    @Test
    public void tagsAndAccount() throws Exception {
        startPush();
        CCPush.setTags(host.app, Arrays.asList("vip", "cn"));
        host.waitForCall("onSetTags 0 [vip, cn] null");
        // One tag that was set and one that never was: the callback splits them into succeeded
        // [cn] and failed [gone].
        CCPush.delTags(host.app, Arrays.asList("cn", "gone"));
        host.waitForCall("onDelTags 0 [cn] [gone]");
        CCPush.setAccount(host.app, "bob");
        host.waitForCall("onSetAccount 0 bob");
        CCPush.delAccount(host.app);
        host.waitForCall("onDelAccount 0");
    }

    @Test
    public void initWithTagAndAlias() throws Exception {
        startPush();
        // The three-argument init sets one tag and the alias, and each is reported through its own
        // callback.
        CCPush.init(host.app, "vip", "bob");
        host.waitForCall("onSetTags 0 [vip] null");
        host.waitForCall("onSetAccount 0 bob");
    }

    @Test
    public void invalidTagsAliasAndImContentAreRefused() throws Exception {
        startPush();
        // A tag containing a space makes the whole call fail with 10001, and both tags land in the
        // failed list. The hyphenated alias below is refused with the same code.
        CCPush.setTags(host.app, Arrays.asList("ok", "not ok"));
        host.waitForCall("onSetTags 10001 null [ok, not ok]");
        CCPush.setAccount(host.app, "a-b");
        host.waitForCall("onSetAccount 10001 a-b");
        // 513 characters of content is refused with 10001, returned directly from sendImMessage
        // rather than through a callback.
        char[] big = new char[513];
        Arrays.fill(big, 'x');
        assertEquals(10001, CCPush.sendImMessage(host.app, "bob", "s1", "m1", new String(big)));
        // After a step, no tag (1004), alias (1005) or IM (1007) request may have reached the
        // server, so the three refusals happened before anything was sent.
        host.step();
        assertTrue(host.server.received(1004).isEmpty());
        assertTrue(host.server.received(1005).isEmpty());
        assertTrue(host.server.received(1007).isEmpty());
    }

    @Test
    public void inAppMessageIsAckedRecordedAndDeliveredOnce() throws Exception {
        startPush();
        host.server.push("app1", new JSONObject().put("appmsg", "hello"), null);
        host.waitForCall("onMessage hello");
        host.waitForRequests(1006, 1);
        // The 1006 ack carries the message id, and the same id is the key under which the feedback
        // store kept the content.
        String msgId = host.server.received(1006).get(0).getJSONObject("msg").getString("msgid");
        assertNotNull(FeedbackStore.getInstance().loadContent(host.app, msgId));

        // the same msgid again is dropped
        String body = "{\"appid\":\"app1\",\"pkg\":\"" + host.app.getPackageName() + "\",\"msg\":{\"msgid\":\"" + msgId
                + "\",\"content\":{\"appmsg\":\"again\"}}}";
        // Handing the package straight to CCPushUtils skips the server. The repeated msgid must be
        // filtered out before the receiver sees it.
        CCPushUtils.handlePackage(new PushPackage(1006, body));
        // A fixed number of steps, since a dropped message produces no event that could be waited
        // for.
        for (int i = 0; i < 20; i++) {
            host.step();
        }
        assertTrue(!host.receiver.calls.toString().contains("onMessage again"));
    }

    @Test
    public void inAppMessageIsKeptWhileAppIsNotRunning() throws Exception {
        startPush();
        ActivityManager am = (ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE);
        // An empty running-process list makes the app look stopped, so the message is stored in
        // the app push cache instead of being delivered.
        shadowOf(am).setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
        host.server.push("app1", new JSONObject().put("appmsg", "later"), null);
        host.waitFor("message kept", () -> !CacheManager.loadAppPushInfos(host.app, host.app.getPackageName()).isEmpty());
        assertTrue(!host.receiver.calls.toString().contains("onMessage"));

        // Starting again drains that cache: the stored message is delivered and the cache is left
        // empty.
        CCPush.startPush(host.app);
        host.waitForCall("onMessage later");
        assertTrue(CacheManager.loadAppPushInfos(host.app, host.app.getPackageName()).isEmpty());
    }

    @Test
    public void messageWithoutPackageGoesOnlyToTheAppWithItsId() throws Exception {
        startPush();
        // Body without a pkg field, so only appid can choose the target app.
        String body = "{\"appid\":\"%s\",\"msg\":{\"msgid\":\"%s\",\"content\":{\"appmsg\":\"%s\"}}}";
        // appid "other" matches no app here. So only the second package yields a MESSAGE_V2
        // broadcast, and it is addressed to this app's package.
        CCPushUtils.handlePackage(new PushPackage(1006, String.format(body, "other", "m1", "stranger")));
        CCPushUtils.handlePackage(new PushPackage(1006, String.format(body, "app1", "m2", "mine")));
        host.waitForCall("onMessage mine");
        assertEquals(Collections.singletonList(host.app.getPackageName()), sentTo("com.cocos.push.service.action.MESSAGE_V2"));
    }

    /**
     * Collects the target package of each broadcast with the given action and send_flag 2. A
     * broadcast sent without a package adds null to the list.
     */
    private List<String> sentTo(String action) {
        List<String> packages = new ArrayList<String>();
        for (Intent sent : shadowOf(host.app).getBroadcastIntents()) {
            if (sent.getAction().equals(action) && sent.getIntExtra("send_flag", 0) == 2) {
                packages.add(sent.getPackage());
            }
        }
        return packages;
    }

    @Test
    public void imMessageReachesItsReceiver() throws Exception {
        startPush();
        CCPush.setAccount(host.app, "bob");
        host.waitForCall("onSetAccount 0 bob");
        assertEquals(0, CCPush.sendImMessage(host.app, "bob", "s1", "m1", "hi"));
        host.waitForCall("onSendImMessage m1 0");
        // No RECEIVE broadcast may go out without a package, checked by looking for null.
        assertTrue(!sentTo("com.cocos.push.service.action.RECEIVE").contains(null));
        // The message was sent to this device's own alias, so it comes back with this device's
        // unique id as the sender.
        host.waitForCall("onReceiveImMessage " + CCPushUtils.getUniqueId(host.app) + " s1");
        host.waitForRequests(611, 1);
        // The content travels as msg_extra of the 1007 request.
        assertEquals("hi", host.server.received(1007).get(0).getString("msg_extra"));
    }

    @Test
    public void uniqueIdIsKeptInTheAppsOwnFolders() throws Exception {
        // Mounted external storage with an existing DCIM folder, so the test can prove that
        // getUniqueId writes no clog file there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dcim.mkdirs();
        String id = CCPushUtils.getUniqueId(host.app);
        assertFalse(new File(dcim, "clog").exists());

        // Clearing coco_pref removes the preferences copy. The new host can then only find the
        // same id in the app's own file.
        host.app.getSharedPreferences("coco_pref", Context.MODE_PRIVATE).edit().clear().commit();
        host.close();
        host = new PushHost(); // a new process finds the id in its own file
        assertEquals(id, CCPushUtils.getUniqueId(host.app));
    }

    @Test
    public void uniqueIdComesFromTheCacheThatMatchesTheDevice() throws Exception {
        // Granting Wi-Fi state lets the device MAC be read, with the value noted alongside.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE); // MAC 02:00:00:00:00:00
        // Only this preferences entry's mac equals that MAC. The file entry holds other values,
        // and the registration must use dvid id-prefs.
        host.app.getSharedPreferences("coco_pref", Context.MODE_PRIVATE).edit().putString("cocouid",
                "{\"uniqid\":\"id-prefs\",\"anid\":\"a1\",\"imei\":\"i1\",\"mac\":\"020000000000\",\"time\":2}").commit();
        FileHelper.writeTextFile(host.app, "{\"uniqid\":\"id-file\",\"anid\":\"a2\",\"imei\":\"i2\",\"mac\":\"m2\",\"time\":1}",
                host.app.getCacheDir() + "/clog");
        startPush();
        assertEquals("id-prefs", host.server.received(1001).get(0).getString("dvid"));
    }

    @Test
    public void callsMadeOfflineAreKeptAndSentInOrder() throws Exception {
        // While offline, nothing reaches the server and the calls are kept as cached packages.
        host.setOnline(false);
        CCPush.init(host.app);
        CCPush.startPush(host.app);
        CCPush.setTags(host.app, Arrays.asList("vip"));
        CCPush.setAccount(host.app, "bob");
        host.step(); // less than the connect timer's first delay (1 s or more)
        host.step();
        assertEquals(0, host.server.received(1001).size());
        // Three packages kept and none sent after the start, tag and account calls.
        assertEquals(3, CacheManager.loadCachePackage(host.app).size());

        host.setOnline(true);
        host.waitForCall("onSetAccount 0 bob");
        // Back online, the kept calls are replayed in the order they were made, and the cache ends
        // up empty.
        assertEquals(Arrays.asList("onStartPush 0", "onSetTags 0 [vip] null", "onSetAccount 0 bob"), host.receiver.calls);
        assertEquals(0, CacheManager.loadCachePackage(host.app).size());
    }

    @Test
    public void keptImMessageIsSentWholeAfterARestart() throws Exception {
        host.setOnline(false);
        CCPush.init(host.app);
        // Content with '#' and ';' must arrive unchanged in msg_extra after the kept package is
        // read back by a new host.
        CCPush.sendImMessage(host.app, "bob", "s1", "m1", "#1; hi");
        host.step();
        host.close();
        host = new PushHost(); // a new process reads the kept calls back from their file
        startPush();
        host.waitForRequests(1007, 1);
        assertEquals("#1; hi", host.server.received(1007).get(0).getString("msg_extra"));
    }

    @Test
    public void heartbeatAtServerIntervalAndReconnect() throws Exception {
        // The stub server reports a 120-second heartbeat interval. The other two values are not
        // checked in this test.
        host.server.setHeartbeat(120, 10, 3);
        startPush();
        AlarmManager am = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm heartbeat = null;
        // Takes the last scheduled alarm whose saved intent has the UPDATE action as the heartbeat
        // alarm.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getAction().equals("com.cocos.push.service.action.UPDATE")) {
                heartbeat = alarm;
            }
        }
        assertNotNull(heartbeat);
        // Trigger time is 120000 ms ahead, within 1000 ms, matching the 120-second interval.
        assertEquals(120000, heartbeat.getTriggerAtMs() - System.currentTimeMillis(), 1000);
        // Changing the interval before firing the alarm shows whether the 1002 answer's strategy
        // is saved: the stored interval must become 300.
        host.server.setHeartbeat(300, 10, 3);
        heartbeat.operation.send();
        host.waitForRequests(1002, 1);
        host.waitFor("the heartbeat answer's strategy", () -> CacheManager.readHeartBeatStrategy(host.app).getInterval() == 300);

        // Dropping the connections must lead to a second 1001 request and to a register action
        // that is not the first entry of the 1003 list.
        host.server.closeConnections();
        host.waitForRequests(1001, 2);
        host.waitFor("register again", () -> host.requestField(1003, "action").lastIndexOf("register") > 0);
    }

    @Test
    public void retryTimerFiresUnderItsOwnCode() {
        // Timer type 4 must post handler message 104 and not 101.
        TimerManager.getInstance(host.app).setTaskAlarm(4);
        assertTrue(TimerHandler.getInstance().hasMessages(104));
        assertTrue(!TimerHandler.getInstance().hasMessages(101));
    }

    @Test
    public void serverListIsSaved() {
        // A one-entry list must come back from the cache with the same host.
        assertTrue(CacheManager.saveServerList(host.app, Arrays.asList(new ServerAddress("127.0.0.1", 8091))));
        assertEquals("127.0.0.1", CacheManager.readServerList(host.app).get(0).getHost());
    }

    @Test
    public void autocheckAndBootStartTheService() {
        // For both the AUTOCHECK action and boot completion, idling the main looper lets the
        // receiver run. The service it starts must carry the action cocos.push.service.
        for (String action : new String[] { "com.cocos.push.service.action.AUTOCHECK", Intent.ACTION_BOOT_COMPLETED }) {
            host.app.sendBroadcast(new Intent(action).setPackage(host.app.getPackageName()));
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Intent started = shadowOf(host.app).getNextStartedService();
            assertEquals("cocos.push.service", started.getAction());
        }
    }

    /**
     * Reads LogWriter's private static logDir by reflection and creates the folder, so the tests
     * can put files in it.
     */
    private static File logDir() throws Exception {
        Field field = LogWriter.class.getDeclaredField("logDir");
        field.setAccessible(true);
        File dir = new File((String) field.get(null));
        dir.mkdirs();
        return dir;
    }

    /**
     * A missing file reads as empty, so the polling waits can begin before the log exists.
     */
    private static String read(File file) throws Exception {
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void debugLogOfTheDayIsKeptAcrossARestart() throws Exception {
        // The day's log is expected under the date in GMT+8 as yyyyMMdd, plus .log.
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        day.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        File log = new File(logDir(), day.format(new Date()) + ".log");
        CCPush.setDebugMode(true);
        Logger.logInfo("before the restart");
        host.waitFor("the first line", () -> read(log).contains("before the restart"));
        host.close();
        host = new PushHost(); // a new process
        CCPush.setDebugMode(true);
        Logger.logInfo("after the restart");
        host.waitFor("the second line", () -> read(log).contains("after the restart"));
        // The line from before the restart is still present, so the new process appended to the
        // day's file rather than replacing it.
        assertTrue(read(log).contains("before the restart"));
    }

    @Test
    public void debugLogCleanupKeepsTheNewestTen() throws Exception {
        File dir = logDir();
        // Twelve logs modified 12 down to 1 days ago: i=1 gives 20200101, the oldest, and i=12
        // gives 20200112, the newest.
        for (int i = 1; i <= 12; i++) {
            File old = new File(dir, String.format("202001%02d.log", i));
            old.createNewFile();
            old.setLastModified(System.currentTimeMillis() - (13 - i) * 86400000L);
        }
        File oldest = new File(dir, "20200101.log");
        File newest = new File(dir, "20200112.log");
        CCPush.setDebugMode(true);
        // Logs lines until the oldest file is removed, at most 1000 lines. The loop also stops if
        // the newest disappears, and then the assertion fails.
        for (int i = 0; i < 1000 && oldest.exists() && newest.exists(); i++) {
            Logger.logInfo("line " + i); // a tenth of the lines clean up
        }
        assertTrue(!oldest.exists() && newest.exists());
    }
}
