/*
 * Each test builds one PushHost, which resets the SDK's statics, fakes the app's package data and
 * network, starts the stub server, writes its address into the server list file and listens for
 * the SDK's broadcasts. Tests then advance time through step and its waitFor wrappers. close tears
 * down the transport thread, the server, the event bus and the service, then resets the statics
 * again.
 */
package com.cocos.push;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.cocos.push.service.CCExecute;
import com.cocos.push.service.CCPushService;
import com.cocos.push.service.EventBus;
import com.cocos.push.service.PushManager;
import com.cocos.push.service.cache.PushDbHelper;
import com.cocos.push.service.cache2.CacheManager;
import com.cocos.push.service.cache2.FileHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stub.PushServer;

/**
 * The host's part that Android does on a device: the app's meta-data, the network, delivering
 * the service intents that Robolectric only records, and running the main looper. Also starts
 * the stub push server and points the service at it through the serverListTest file.
 */
public class PushHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final PushServer server = new PushServer();
    /**
     * Collects the callbacks the SDK broadcasts; waitForCall and the timeout message read it.
     */
    public final RecordingReceiver receiver = new RecordingReceiver();
    /**
     * Built by step on the first recorded service start.
     */
    private ServiceController<CCPushService> service;
    /**
     * Rises once per delivered intent, as Android gives each start a new id.
     */
    private int startId = 0;

    public PushHost() throws Exception {
        // Resets first, so state left by an earlier test that failed before close does not leak
        // in.
        resetStatics();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // AnalyseTest expects this "1.0" as the reported version.
        info.versionName = "1.0";
        Bundle meta = new Bundle();
        // CCPush.init without ids picks up app1 and ch1 from here, as the settings test's query
        // shows.
        meta.putString("cocos_aid", "app1");
        meta.putString("cocos_cid", "ch1");
        info.applicationInfo.metaData = meta;
        setOnline(true);
        server.start();
        FileHelper.writeTextFile(app, "#127.0.0.1;" + server.getPort(),
                CacheManager.getCacheRootPath(app) + "/joyCache/push/serverListTest");
        // Only these three actions are recorded; other broadcasts from the SDK are not.
        IntentFilter filter = new IntentFilter("com.cocos.push.service.action.RECEIVE");
        filter.addAction("com.cocos.push.service.action.MESSAGE");
        filter.addAction("com.cocos.push.service.action.MESSAGE_V2");
        app.registerReceiver(receiver, filter);
    }

    public void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online means a connected Wi-Fi network, so NetworkState reports "wifi"; offline leaves
        // no active network, and it reports "none".
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Delivers the recorded service intents, then runs the main looper 100 ms further. */
    public void step() {
        Intent intent;
        // Delivers every recorded start, in order, before time moves on.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                // create runs once, and later intents go to the same service.
                service = Robolectric.buildService(CCPushService.class).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        // Advances the paused main looper and its clock by 100 ms, running whatever falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            // The real 10 ms pause lets other threads, such as sockets and the event bus, make
            // progress.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // At most 1000 steps, 100 s of looper time; the condition is checked after each step, so
        // even a condition that is already true costs one step.
        for (int i = 0; i < 1000; i++) {
            step();
            if (condition.call()) {
                return;
            }
        }
        fail("timed out waiting for " + what + "; callbacks " + receiver.calls);
    }

    public void waitForCall(String call) throws Exception {
        waitFor(call, () -> receiver.has(call));
    }

    public void waitForRequests(int cmd, int count) throws Exception {
        waitFor(count + " requests " + cmd, () -> server.received(cmd).size() >= count);
    }

    public List<String> requestField(int cmd, String field) {
        List<String> values = new java.util.ArrayList<String>();
        for (org.json.JSONObject body : server.received(cmd)) {
            // optString gives "" when a body lacks the field.
            values.add(body.optString(field));
        }
        return values;
    }

    public void close() throws Exception {
        // Read before disconnecting, so its thread can be joined afterwards.
        Thread transport = (Thread) getStatic(PushManager.class, "mCCTrans");
        PushManager.disconnect(); // closed from our side first, the socket's thread ends without reconnecting
        if (transport != null) {
            // Waits up to 5 s for that thread to end.
            transport.join(5000);
        }
        server.stop();
        // The event bus is drained before the service is destroyed and the statics are cleared.
        stopEventBus();
        if (service != null) {
            service.destroy();
        }
        resetStatics();
    }

    /** Lets the service's event thread finish what it was given, then retires it: late work must not reach the next test. */
    private static void stopEventBus() throws Exception {
        Handler bus = (Handler) getStatic(EventBus.class, "handler");
        if (bus != null) {
            CountDownLatch done = new CountDownLatch(1);
            // post returns false when the looper is already quitting, and then there is nothing to
            // wait for.
            if (bus.post(done::countDown)) {
                done.await(5, TimeUnit.SECONDS);
            }
            // quit drops anything posted after the latch.
            bus.getLooper().quit();
            setStatic(EventBus.class, "handler", null);
        }
    }

    /** The SDK keeps its state in statics and singletons; a test starts from a new process's state. */
    private static void resetStatics() throws Exception {
        PushManager.disconnect();
        PushDbHelper.release();
        // Public static flags are set directly, and private fields go through setStatic.
        CCExecute.connected = false;
        CCExecute.initDone = false;
        CCExecute.ready = false;
        CCExecute.serverList.clear();
        CCExecute.roundOfRetry = 0;
        CacheManager.cacheKeys = null;
        setStatic(CCPushService.class, "appContext", null);
        setStatic(CCPushService.class, "cachePackages", null);
        setStatic(CCPushService.class, "sending", null);
        setStatic(CCPushService.class, "connecting", false);
        ((List<?>) getStatic(CCPushService.class, "startedApps")).clear();
        // Each listed class keeps a singleton in a static "instance" field, nulled here as in a
        // new process.
        for (String name : new String[] { "com.cocos.push.service.TimerManager",
                "com.cocos.push.service.cache2.MessageDispatcher", "com.cocos.push.service.cache2.QuietHoursManager",
                "com.cocos.push.service.cache2.NotifyIconManager", "com.cocos.push.service.cache2.UniqueIdProvider",
                "com.cocos.push.service.cache2.LogWriter", "com.cocos.push.service.http.AppUploader",
                "com.tellerio.push.analytics.EventStore", "com.valnetec.push.analyse.SettingManager",
                "com.valnetec.push.android.http.RequestQueue" }) {
            setStatic(Class.forName(name), "instance", null);
        }
        setStatic(Class.forName("com.cocos.push.service.cache2.UniqueIdProvider"), "uniqueId", null);
        setStatic(Class.forName("com.cocos.push.service.cache2.LogWriter"), "writer", null);
        setStatic(Class.forName("com.cocos.push.service.cache2.Logger"), "debug", false);
        setStatic(Class.forName("com.tellerio.push.analytics.EventUploader"), "eventUploadReady", true);
        setStatic(Class.forName("com.tellerio.push.analytics.EventUploader"), "feedbackUploadReady", true);
        setStatic(Class.forName("com.valnetec.push.analyse.AnalyseConfig"), "initialized", false);
        // Nulled so that the first save queues leftover cache files again, as in a new process.
        setStatic(Class.forName("com.valnetec.push.analyse.EventTask"), "cache", null);
        Class<?> ids = Class.forName("com.valnetec.push.analyse.UniqueIdProvider");
        setStatic(ids, "uniqueId", null);
        // prefs lives on the idProvider object that DeviceInfo holds, not on the class, so it is
        // cleared on that instance.
        Field prefs = ids.getDeclaredField("prefs"); // DeviceInfo's provider keeps the last app's prefs
        prefs.setAccessible(true);
        prefs.set(getStatic(Class.forName("com.valnetec.push.analyse.DeviceInfo"), "idProvider"), null);
        // Both upload queues are emptied in place, and the lists themselves stay.
        for (String queue : new String[] { "highPriorityFiles", "lowPriorityFiles" }) {
            ((List<?>) getStatic(Class.forName("com.valnetec.push.analyse.UploadManager"), queue)).clear();
        }
    }

    private static Object getStatic(Class<?> cls, String name) throws Exception {
        // getDeclaredField sees only fields declared on that class itself, and a renamed field
        // fails here at run time, not at compile time.
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        // A null receiver works only for static fields.
        return field.get(null);
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
