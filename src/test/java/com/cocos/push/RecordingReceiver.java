/*
 * Records each CCPushRecevier callback as one text line: the method name followed by its
 * arguments, separated by spaces. This lets tests compare whole call sequences as strings. Lists
 * print in brackets and null lists as null, which is how expected lines such as "onSetTags 0 [vip,
 * cn] null" are written.
 */
package com.cocos.push;

import android.content.Context;

import com.cocos.CCPushRecevier;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** An app's CCPushRecevier subclass: writes each callback as one line. */
public class RecordingReceiver extends CCPushRecevier {
    /**
     * Copy-on-write, so a test can read or print the list while callbacks keep adding lines.
     */
    public final List<String> calls = new CopyOnWriteArrayList<String>();

    public boolean has(String call) {
        return calls.contains(call);
    }

    @Override
    public void onSetTags(Context context, int code, List<String> succeedTags, List<String> failedTags) {
        calls.add("onSetTags " + code + " " + succeedTags + " " + failedTags);
    }

    @Override
    public void onDelTags(Context context, int code, List<String> succeedTags, List<String> failedTags) {
        calls.add("onDelTags " + code + " " + succeedTags + " " + failedTags);
    }

    @Override
    public void onStartPush(Context context, int code) {
        calls.add("onStartPush " + code);
    }

    @Override
    public void onStopPush(Context context, int code) {
        calls.add("onStopPush " + code);
    }

    @Override
    public void onSetAccount(Context context, int code, String account) {
        calls.add("onSetAccount " + code + " " + account);
    }

    @Override
    public void onDelAccount(Context context, int code) {
        calls.add("onDelAccount " + code);
    }

    @Override
    public void onMessage(Context context, String message) {
        calls.add("onMessage " + message);
    }

    @Override
    public void onLocalTimer(Context context, String params) {
        calls.add("onLocalTimer " + params);
    }

    @Override
    public void onReceiveImMessage(Context ctx, String fromAddr, String sessionId) {
        calls.add("onReceiveImMessage " + fromAddr + " " + sessionId);
    }

    @Override
    public void onSendImMessage(Context ctx, String msgId, int retCode, String reason) {
        // The reason argument is left out of the line; only the message id and return code are
        // recorded.
        calls.add("onSendImMessage " + msgId + " " + retCode);
    }
}
