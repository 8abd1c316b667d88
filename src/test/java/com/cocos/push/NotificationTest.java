/*
 * Each test starts the push service through PushHost, then has the stub server push messages or
 * sets local timers, and inspects the notifications that Robolectric's notification manager
 * records. Clicks are made by sending a notification's content intent.
 */
package com.cocos.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.cocos.CCPush;
import com.tellerio.push.feedback.FeedbackStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Collections;

import stub.HttpCollector;

/** Pushed and local notifications, their clicks, silent notify and silent time. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private PushHost host;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        host = new PushHost();
        // The shadow keeps every posted notification, so the tests read them from here.
        notifications = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
        CCPush.init(host.app);
        CCPush.startPush(host.app);
        // Each test starts once the service has reported its start.
        host.waitForCall("onStartPush 0");
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private Notification waitForNotification() throws Exception {
        host.waitFor("a notification", () -> notifications.size() > 0);
        // Returns the first recorded notification, so a test that wants a later one cancels all
        // first.
        return notifications.getAllNotifications().get(0);
    }

    private Notification push(String title, JSONObject options) throws Exception {
        // Pushes to app1 with the given title and the fixed text "Text"; options may be null.
        host.server.push("app1", new JSONObject().put("title", title).put("msg", "Text"), options);
        return waitForNotification();
    }

    @Test
    public void pushedNotificationWithOptionsAndIcon() throws Exception {
        // A second collector serves the icon the push points to.
        HttpCollector collector = new HttpCollector(80);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A generated 8x8 PNG is the icon.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        collector.serve("/icon.png", "image/png", png.toByteArray());
        collector.start();
        try {
            Notification n = push("Title", new JSONObject().put("icon", "http://t.pushservice.example/icon.png")
                    .put("alert", new JSONObject().put("sound", "no").put("vibrate", "yes").put("delete", "no")));
            assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Text", n.extras.getString(Notification.EXTRA_TEXT));
            assertEquals(Notification.DEFAULT_VIBRATE, n.defaults);
            assertNull(n.sound);
            // Masking both flags shows that FLAG_NO_CLEAR is set and FLAG_AUTO_CANCEL is not.
            assertEquals(Notification.FLAG_NO_CLEAR, n.flags & (Notification.FLAG_NO_CLEAR | Notification.FLAG_AUTO_CANCEL));
            assertNotNull(n.largeIcon);
            // The icon was fetched exactly once.
            assertEquals(1, collector.received("/icon.png").size());
        } finally {
            // Stops the collector even when an assertion fails.
            collector.stop();
        }
    }

    @Test
    public void emptyTitleBecomesTheAppLabel() throws Exception {
        // With no options, all defaults are on and the notification cancels itself on click.
        Notification n = push("", null);
        String label = host.app.getPackageManager().getApplicationLabel(host.app.getApplicationInfo()).toString();
        assertEquals(label, n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Notification.DEFAULT_ALL, n.defaults);
        assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags & Notification.FLAG_AUTO_CANCEL);
    }

    @Test
    public void silentNotifyShowsNothingWhileTheAppIsInFront() throws Exception {
        CCPush.init(host.app, "vip", "bob", true);
        host.waitForCall("onSetAccount 0 bob");
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // The top task is this package's own activity, so the app counts as in front.
        task.topActivity = new ComponentName(host.app.getPackageName(), "Main");
        shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        host.server.push("app1", new JSONObject().put("title", "T").put("msg", "M"), null);
        // Waits for the client's 1006 request, then 20 steps, 2 s of looper time, in which no
        // notification may appear.
        host.waitForRequests(1006, 1);
        for (int i = 0; i < 20; i++) {
            host.step();
        }
        assertEquals(0, notifications.size());
    }

    @Test
    public void clickOpensTheUrlAndRecordsIt() throws Exception {
        Notification n = push("T", new JSONObject().put("on_click",
                new JSONObject().put("open_url", new JSONObject().put("url", "http://example.com/a"))));
        // The message id comes from the client's 1006 request, because the feedback is stored
        // under it.
        String msgId = host.server.received(1006).get(0).getJSONObject("msg").getString("msgid");
        // Sending the content intent acts as the user's click.
        n.contentIntent.send();
        host.waitFor("the url opened", () -> shadowOf(host.app).peekNextStartedActivity() != null);
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://example.com/a", opened.getDataString());
        // The click also removes the notification.
        assertEquals(0, notifications.size());
        String feedback = FeedbackStore.getInstance().loadContent(host.app, msgId);
        // The opened url is stored as gather.openTarget in the feedback.
        assertEquals("http://example.com/a", new JSONObject(feedback).getJSONObject("gather").getString("openTarget"));
    }

    @Test
    public void localTimersShowAtTheirTimeUnlessCancelled() throws Exception {
        // Both timers fall due 3 s from now on the wall clock.
        long at = System.currentTimeMillis() + 3000;
        CCPush.setLocalTimer(host.app, false, at, "p1", "Later", "one");
        CCPush.setLocalTimer(host.app, false, at, "p2", "Cancelled", "two");
        // Cancels with the same arguments p2 was set with.
        CCPush.cancelLocalTimer(host.app, at, "p2", "Cancelled", "two");
        // 10 steps, 1 s of looper time, during which nothing may show before the due time.
        for (int i = 0; i < 10; i++) {
            host.step();
        }
        assertEquals(0, notifications.size());
        Notification n = waitForNotification();
        assertEquals("Later", n.extras.getString(Notification.EXTRA_TITLE));
        // 30 more steps must not bring the cancelled timer.
        for (int i = 0; i < 30; i++) {
            host.step();
        }
        assertEquals(1, notifications.size());

        n.contentIntent.send();
        // Clicking the local timer's notification reports p1 to the app.
        host.waitForCall("onLocalTimer p1");
    }

    @Test
    public void localTimerAtOnceAndCancelAll() throws Exception {
        long at = System.currentTimeMillis() + 3000;
        CCPush.setLocalTimer(host.app, false, at, "p1", "All", "gone");
        CCPush.cancelAllLocalTimer(host.app);
        // With true, p2 shows at once even though its time is a minute away.
        CCPush.setLocalTimer(host.app, true, at + 60000, "p2", "Now", "shown");
        Notification n = waitForNotification();
        assertEquals("Now", n.extras.getString(Notification.EXTRA_TITLE));
        // 50 steps, 5 s, and still only one notification: p1 never comes.
        for (int i = 0; i < 50; i++) {
            host.step();
        }
        assertEquals(1, notifications.size());
    }

    @Test
    public void silentTimeMutesPushedNotifications() throws Exception {
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        // A window from an hour before now to an hour after, wrapping midnight: at hour 0 it runs
        // from 23:00 to 01:00.
        CCPush.setSilentTime(host.app, (hour + 23) % 24, 0, (hour + 1) % 24, 0);
        host.step(); // the service has the silent time before the push arrives
        Notification muted = push("T", null);
        // Neither sound nor vibrate is a default while silent.
        assertEquals(0, muted.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
        ((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();

        // The muted notification was cancelled above, so the next wait sees the new one first, and
        // after delSilentTime it is loud again.
        CCPush.delSilentTime(host.app);
        host.step();
        Notification loud = push("T", null);
        assertEquals(Notification.DEFAULT_ALL, loud.defaults);
    }
}
