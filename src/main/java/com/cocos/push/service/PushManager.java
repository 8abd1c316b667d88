/*
 * Static entry point that owns the single SocketTransport thread shared by every method here,
 * opens it to a host and port, and relays transport events to EventBus as MessageTask posts.
 * Outgoing packets are checked against the CCExecute connected, ready and initDone flags before
 * they reach the socket. SocketTransport calls back into onMessageReceived, onConnectSucceed,
 * onConnectFailed and onConnectionLost from its own thread. connect must run before sendMessage
 * can succeed, because doSend writes through mCCTrans directly.
 */
package com.cocos.push.service;

import android.text.TextUtils;

import com.cocos.push.service.cache2.Logger;
import com.cocos.push.service.cache2.NetworkStateManager;

import org.json.JSONObject;

/**
 * 推送服务类
 */
public final class PushManager {
    /**
     * 连接到指定服务器
     *
     * @param host
     * @param port
     */
    public static void connect(String host, int port) {
        // The first call builds the thread and starts it before open, because open only sets
        // active, and the running loop then performs the actual connect.
        if (mCCTrans == null) {
            Logger.logDebug("mCCTrans is null");
            mCCTrans = new SocketTransport();
            mCCTrans.start();
            mCCTrans.open(host, port);
        } else {
            Logger.logDebug("mCCTrans is not null. isAlive " + mCCTrans.isAlive());
            // A Java Thread can be started only once, so start on a transport that has already
            // finished (for example after close set closed) throws and is replaced by a fresh
            // transport.
            if (!mCCTrans.isAlive()) {
                try {
                    mCCTrans.start();
                } catch (Exception e) {
                    Logger.logDebug("mCCTrans start exception. " + e.toString());
                    disconnect();
                    mCCTrans = new SocketTransport();
                    mCCTrans.start();
                }
            }

            // open resets state to 1, so the run loop treats this as a new connection attempt to
            // the given host and port.
            mCCTrans.open(host, port);
        }
    }

    /**
     * 发送消息
     *
     * @param pack
     * @return
     */
    public static boolean sendMessage(PushPackage pack) {
        if (pack == null) {
            Logger.logDebug("send message pack = null");
            return false;
        }

        boolean result = false;
        // Message id 1001 needs only the connected flag and skips the ready check used for all
        // other ids.
        if (pack != null && 1001 == pack.getMsgId()) {
            if (CCExecute.connected) {
                result = doSend(pack);
            }
        } else {
            boolean initOk = CCExecute.ready;
            // For id 1003, a JSON body whose action is "register" is gated by initDone instead of
            // ready; a malformed body is caught and keeps the ready check.
            if (1003 ==  pack.getMsgId()) {
                String data = pack.getData();
                if (!TextUtils.isEmpty(data)) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        if (jsonObject.has("action") && "register".equals(jsonObject.getString("action"))) {
                            initOk = CCExecute.initDone;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // connected is checked first, so when both flags are false only the connect error is
            // logged.
            if (!CCExecute.connected) {
                Logger.logDebug("send message error connect");
            } else if (!initOk) {
                Logger.logDebug("send message error init");
            } else {
                result = doSend(pack);
            }
            if (!result) {
                Logger.logDebug("send message failed");
            }
        }
        return result;
    }


    /**
     * 发送数据包
     *
     * @param pack
     * @return
     */
    private static boolean doSend(PushPackage pack) {
        Logger.logRelease("send message: "
                + " msgId=" + pack.getMsgId() + ", data="
                + pack.getData());

        byte[] buff = pack.toBytes();
        // writeBytes returns false rather than throwing when the transport is not in its connected
        // state or the write fails.
        boolean ret = mCCTrans.writeBytes(buff);
        Logger.logRelease("send message: "
                + " ret=" + ret);
        return ret;
    }

    /**
     * 收到消息
     *
     * @param pack
     */
    public static void onMessageReceived(PushPackage pack) {
        // Null packets are dropped; each valid packet is wrapped in MessageTask code 4 and handed
        // to EventBus from the receiving thread.
        if (pack != null) {
            MessageTask task = new MessageTask(4, 0, 0, pack);
            EventBus.post(task);
            Logger.logRelease("receive message: "
                    + "msgId=" + pack.getMsgId() + ", seq=" + pack.getSeq());
        }
    }

    /**
     * 连接成功
     */
    public static void onConnectSucceed() {
        EventBus.post(new MessageTask(2));
        Logger.logInfo("cocos push connect succeed!");
    }

    /**
     * 连接失败
     */
    public static void onConnectFailed() {
        EventBus.post(new MessageTask(3));
        Logger.logInfo("cocos push connect fail");
    }

    /**
     * 连接断开时的处理
     */
    public static void onConnectionLost() {
        // With any network available the push is restarted, otherwise it is closed until the
        // network returns.
        if (NetworkStateManager.getInstance().getNetworkType() != "none") {
            Logger.logDebug("cocos push on reconnect " + NetworkStateManager.getInstance().getNetworkType());
            CCPushUtils.restartPush();
        } else {
            Logger.logDebug("cocos push on close connect " + NetworkStateManager.getInstance().getNetworkType());
            CCPushUtils.closePush();
        }
    }

    /**
     * 断开连接
     */
    public static void disconnect() {
        if (mCCTrans != null) {
            // close sets the transport's closed flag, which ends its run loop; clearing the field
            // makes the next connect build a new thread.
            mCCTrans.close();
            mCCTrans = null;
        }
    }

    private static SocketTransport mCCTrans = null;
}
