/*
 * Feeds RECEIVE broadcasts straight to a registered RecordingReceiver, with no service running,
 * and checks the callbacks they become. Every broadcast carries send_flag 2, error_code 0, a
 * message code and a JSON body. After the main looper idles, the six lines must appear in sending
 * order. The cases show the mapping: 1004 becomes set or delete tags by cmd, 1005 becomes set or
 * delete account by whether alias is empty, and 1003 becomes start or stop by action. In each case
 * ret_code becomes the callback code.
 */
package com.cocos.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The app's receiver turns the service's RECEIVE broadcasts (server answers) into callbacks. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {

    @Test
    public void serverAnswersBecomeCallbacks() {
        Application app = RuntimeEnvironment.getApplication();
        RecordingReceiver receiver = new RecordingReceiver();
        app.registerReceiver(receiver, new IntentFilter("com.cocos.push.service.action.RECEIVE"));

        answer(app, 1004, "{\"ret_code\":0,\"cmd\":\"set\",\"succeed_tags\":[\"vip\",\"cn\"],\"failed_tags\":[]}");
        // An empty tag array reaches the callback as null, as in "onDelTags 5 null [x]".
        answer(app, 1004, "{\"ret_code\":5,\"cmd\":\"del\",\"succeed_tags\":[],\"failed_tags\":[\"x\"]}");
        answer(app, 1005, "{\"ret_code\":0,\"alias\":\"bob\"}");
        answer(app, 1005, "{\"ret_code\":0,\"alias\":\"\"}");
        answer(app, 1003, "{\"ret_code\":0,\"action\":\"login\"}");
        answer(app, 1003, "{\"ret_code\":3,\"action\":\"logout\"}");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("onSetTags 0 [vip, cn] null", "onDelTags 5 null [x]", "onSetAccount 0 bob",
                "onDelAccount 0", "onStartPush 0", "onStopPush 3"), receiver.calls);
    }

    private static void answer(Application app, int msgId, String body) {
        Intent intent = new Intent("com.cocos.push.service.action.RECEIVE");
        intent.putExtra("send_flag", 2);
        intent.putExtra("error_code", 0);
        intent.putExtra("msg_id", msgId);
        intent.putExtra("package_body", body);
        app.sendBroadcast(intent);
    }
}
