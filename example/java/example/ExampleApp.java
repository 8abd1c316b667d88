/*
 * Drives the SDK end to end on the Robolectric host. run starts a stub push server and an HTTP
 * collector on port 80, writes the server address setting and marks the network connected. It then
 * calls CCPush methods in turn, has the server push two messages, and stops everything. Between
 * calls, host plays the part Android would: it delivers every recorded startService intent to one
 * CCPushService and advances the main looper. The fields carry state across host calls: the
 * service controller, the running start id and the notifications already printed.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.cocos.CCPush;
import com.cocos.push.service.CCPushService;
import com.cocos.push.service.cache2.CacheManager;
import com.cocos.push.service.cache2.FileHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import stub.HttpCollector;
import stub.PushServer;

/**
 * A short example app, run under Robolectric (the Android host here) with `mvn -q -Pexample test`.
 * It starts the stub push server and the HTTP collector, then uses the SDK as an app does.
 * JUnit is only the way Robolectric starts it; it checks nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built on the first delivered intent and reused afterwards, so every command reaches the same
     * service instance and onCreate runs once.
     */
    private ServiceController<CCPushService> service;
    /**
     * Incremented before each startCommand, so the start ids run 1, 2, 3 and so on across all host
     * calls.
     */
    private int startId = 0;
    /**
     * Holds every notification already printed, so each host step reports only the newly posted
     * ones even though getAllNotifications returns all of them again.
     */
    private final Set<Notification> shown = new HashSet<Notification>();

    @Test
    public void run() throws Exception {
        PushServer server = new PushServer();
        server.start();
        HttpCollector collector = new HttpCollector(80);
        collector.start();
        // the setting that points the SDK at the push server
        FileHelper.writeTextFile(app, "#127.0.0.1;" + server.getPort(),
                CacheManager.getCacheRootPath(app) + "/joyCache/push/serverList");
        // the host puts the device online
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Registers a connected Wi-Fi network with the shadow ConnectivityManager, so
        // getActiveNetworkInfo reports the device as online.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        System.out.println("SDK " + CCPush.getSDKVersion());
        CCPush.init(app);
        CCPush.startPush(app);
        // The 100 steps idle the main looper for 10 s in total, which gives the connect, init and
        // login exchange time to run before tags and account are sent.
        host(100);
        CCPush.setTags(app, Arrays.asList("vip", "beta"));
        CCPush.setAccount(app, "alice");
        host(30);
        // The IM message is addressed to alice, the account just set. sendImMessage returns 0 once
        // the content passes the size check, or 10001 otherwise.
        System.out.println("sendImMessage returned " + CCPush.sendImMessage(app, "alice", "session1", "im1", "hello me"));
        host(30);
        // The timer is due 1000 ms after now, with showImmediately false. The following 150 steps
        // idle the main looper for 15 s and sleep at least 1.5 s of real time, both past that
        // delay.
        System.out.println("setLocalTimer returned "
                + CCPush.setLocalTimer(app, false, System.currentTimeMillis() + 1000, "timer-param", "Reminder", "Time to play"));
        host(150);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The silent window runs from the start of the current hour to the start of the next,
        // wrapping past midnight: at hour 23 the call is setSilentTime(app, 23, 0, 0, 0).
        System.out.println("setSilentTime returned " + CCPush.setSilentTime(app, hour, 0, (hour + 1) % 24, 0));
        host(10);

        System.out.println("server pushes an in-app message and a notification");
        server.push("example_app", new JSONObject().put("appmsg", "{\"coins\":100}"), null);
        server.push("example_app", new JSONObject().put("title", "News").put("msg", "A new level is out"),
                new JSONObject().put("params", new JSONObject().put("level", "7")));
        host(50);

        // stopPush queues the logout request; the 30 steps that follow let it be delivered and
        // sent before the collector's counts are read.
        CCPush.stopPush(app);
        host(30);
        System.out.println("uploads the collector received: " + collector.received("/as/e").size() + " analyse, "
                + collector.received("/api/applist").size() + " app list");
        server.stop();
        collector.stop();
    }

    /** The host's part: delivers the service intents Robolectric records, runs the main looper. */
    private void host(int steps) throws InterruptedException {
        // Each step first drains every queued service intent, since one SDK call can queue several
        // (bindAccount queues three). It then idles the main looper for 100 ms and sleeps 10 ms of
        // real time so the background threads and the stub servers can run.
        for (int i = 0; i < steps; i++) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (service == null) {
                    service = Robolectric.buildService(CCPushService.class).create();
                }
                // Flags are 0, and each delivered command gets the next start id.
                service.withIntent(intent).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getAllNotifications()) {
                if (shown.add(n)) {
                    // The flag test prints whether the notification's defaults include
                    // DEFAULT_SOUND; for example, it prints true when defaults is DEFAULT_ALL.
                    System.out.println("notification posted: " + n.extras.getString(Notification.EXTRA_TITLE) + " / "
                            + n.extras.getString(Notification.EXTRA_TEXT) + " (sound and vibrate: "
                            + ((n.defaults & Notification.DEFAULT_SOUND) != 0) + ")");
                }
            }
        }
    }
}
