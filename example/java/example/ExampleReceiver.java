/*
 * Logs each SDK callback to standard output, one line per call with its result code and main
 * values; the receiver keeps no state and sends nothing back.
 */
package example;

import android.content.Context;

import com.cocos.CCPushRecevier;

import java.util.List;

/** The example app's receiver: prints each callback of the SDK. */
public class ExampleReceiver extends CCPushRecevier {

    @Override
    public void onSetTags(Context context, int code, List<String> succeedTags, List<String> failedTags) {
        // Prints only the tags that succeeded; failedTags is not printed.
        System.out.println("onSetTags code=" + code + " tags=" + succeedTags);
    }

    @Override
    public void onDelTags(Context context, int code, List<String> succeedTags, List<String> failedTags) {
        System.out.println("onDelTags code=" + code + " tags=" + succeedTags);
    }

    @Override
    public void onStartPush(Context context, int code) {
        System.out.println("onStartPush code=" + code);
    }

    @Override
    public void onStopPush(Context context, int code) {
        System.out.println("onStopPush code=" + code);
    }

    @Override
    public void onSetAccount(Context context, int code, String account) {
        // The account printed is the one the callback reports, such as alice after the example's
        // setAccount.
        System.out.println("onSetAccount code=" + code + " account=" + account);
    }

    @Override
    public void onDelAccount(Context context, int code) {
        System.out.println("onDelAccount code=" + code);
    }

    @Override
    public void onMessage(Context context, String message) {
        System.out.println("onMessage " + message);
    }

    @Override
    public void onLocalTimer(Context context, String params) {
        System.out.println("onLocalTimer " + params);
    }

    @Override
    public void onReceiveImMessage(Context ctx, String fromAddr, String sessionId) {
        System.out.println("onReceiveImMessage from=" + fromAddr + " session=" + sessionId);
    }

    @Override
    public void onSendImMessage(Context ctx, String msgId, int retCode, String reason) {
        // Prints the message id and return code; reason is not printed.
        System.out.println("onSendImMessage msgId=" + msgId + " code=" + retCode);
    }
}
