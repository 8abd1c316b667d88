/*
 * Runs the push connection as a sticky service. Each intent from PushSdkImpl is routed by its
 * command extra to timer, silent-time, click or send handling, and any command starts a connect
 * task while no socket is up or being set up. Network work runs on the EventBus thread through
 * handleTask: task 0 connects, 2 marks the link connected and sends the 1001 init, 3 counts a
 * failed round and sets a retry alarm, 7 sends, and 8 checks the link. Outgoing requests wait in a
 * persisted queue and go out one at a time. onCreate must set appContext before any static helper
 * runs.
 */
package com.cocos.push.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import com.cocos.push.service.cache2.CacheManager;
import com.cocos.push.service.cache2.Logger;
import com.cocos.push.service.cache2.MessageDispatcher;
import com.cocos.push.service.cache2.NetworkStateManager;
import com.cocos.push.service.model.LocalTimer;
import com.cocos.push.service.model.PushAppCredentials;
import com.cocos.push.service.model.PushItem;
import com.cocos.push.service.model.ServerAddress;
import com.valnetec.push.analyse.AnalyseConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * 推送后台服务: 保持与推送服务器的连接, 处理 PushSdkImpl 发来的命令(intent 的 command)
 */
public final class CCPushService extends Service {
    /** 启动推送: 注册应用并登录, package_body 为 login 请求 */
    public static final int CMD_START = 1;
    /** 发送请求: msg_id 和 package_body */
    public static final int CMD_SEND = 2;
    /** 点击了通知, 由 CCPushClientReceiver 转发 */
    public static final int CMD_CLICK = 3;
    public static final int CMD_LOCAL_TIMER = 4;
    public static final int CMD_CANCEL_TIMER = 5;
    public static final int CMD_CANCEL_ALL_TIMERS = 6;
    public static final int CMD_SILENT_TIME = 7;
    public static final int CMD_DEL_SILENT_TIME = 8;
    public static final int CMD_SILENT_NOTIFY = 9;

    /**
     * Set in onCreate; the static helpers use it for cache, broadcast and request building, so
     * they depend on onCreate having run first.
     */
    public static Context appContext = null;

    /**
     * nextSeq returns 1 on the first call, then 2, 3 and so on, across all threads.
     */
    private static final AtomicInteger seq = new AtomicInteger(0);
    /**
     * Loaded from the cache on first use and saved back after each add or remove, so queued
     * requests outlive the process. Index 0 is the next to send.
     */
    private static ArrayList<PushPackage> cachePackages = null;
    /**
     * The request sent and still awaiting its reply; while it is non-null, sendNextCachePackage
     * sends nothing else.
     */
    private static PushPackage sending = null;
    /**
     * True from the connect call until task 2 or 3 reports the outcome or the socket disconnects,
     * so no second connect starts meanwhile.
     */
    private static volatile boolean connecting = false;
    /**
     * Each CMD_START adds an entry, even for a package already listed; onSocketDisconnect queues a
     * register task for each entry.
     */
    private static final List<PushAppCredentials> startedApps = new ArrayList<PushAppCredentials>();

    /**
     * One shared instance, so removeCallbacks in checkLocalTimers can cancel the pending check
     * before a new one is posted.
     */
    private static final Runnable timerCheck = new Runnable() {
        @Override
        public void run() {
            checkLocalTimers();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // appContext is set before checkLocalTimers runs on the next line, because that method and
        // the other static helpers read it.
        appContext = getApplicationContext();
        AnalyseConfig.init(appContext, CCPushUtils.getAppId(appContext), CCPushUtils.getChannel(appContext));
        checkLocalTimers();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart can deliver a null intent. It maps to command 0, falls to default, and
        // still reaches the connect check below.
        int command = intent == null ? 0 : intent.getIntExtra("command", 0);
        String pkg = intent == null ? null : intent.getStringExtra("package");
        switch (command) {
            case CMD_START:
                // There is no break, so after the app is registered the login body is queued
                // exactly like a CMD_SEND. If the body fails to parse, startApp returns early but
                // the request is still queued.
                startApp(intent.getStringExtra("package_body"));
                // 登录请求随后发送
            case CMD_SEND:
                cachePackage(new PushPackage(intent.getIntExtra("msg_id", 0), intent.getStringExtra("package_body")));
                break;
            case CMD_CLICK:
                onNotificationClick(intent, pkg);
                break;
            case CMD_LOCAL_TIMER:
                CacheManager.saveOneLocalTimerInCache(this, readTimer(intent, pkg));
                checkLocalTimers();
                break;
            case CMD_CANCEL_TIMER:
                CacheManager.delOneLocalTimerFromCache(this, readTimer(intent, pkg));
                break;
            case CMD_CANCEL_ALL_TIMERS:
                CacheManager.delAllLocalTimerFromCache(this, pkg);
                break;
            case CMD_SILENT_TIME:
                int[] time = intent.getIntArrayExtra("silent_time");
                CacheManager.saveOneSilentTime(this, pkg, time[0], time[1], time[2], time[3]);
                break;
            case CMD_DEL_SILENT_TIME:
                CacheManager.delOneSilentTime(this, pkg);
                break;
            case CMD_SILENT_NOTIFY:
                if (intent.getBooleanExtra("silent", false)) {
                    CacheManager.addSilentNotify(this, pkg);
                } else {
                    CacheManager.removeSilentNotify(this, pkg);
                }
                break;
            default:
                break;
        }
        // Any command, unknown ones included, posts a connect task while the socket is down and no
        // attempt is running.
        if (!CCExecute.connected && !connecting) {
            EventBus.post(new MessageTask(0));
        }
        // START_STICKY asks Android to recreate the service after it is killed, which is why a
        // null intent has to be handled above.
        return START_STICKY;
    }

    /** 保存应用的注册和应用列表上报任务, 补发该应用离线时缓存的消息 */
    private void startApp(String login) {
        PushAppCredentials info = new PushAppCredentials();
        try {
            JSONObject json = new JSONObject(login);
            info.setAppId(json.optString("appid"));
            info.setPkg(json.optString("pkg"));
            info.setGameVer(json.optString("gamever"));
            info.setChannel(json.optString("channel"));
        } catch (Exception e) {
            Logger.logError("bad start request " + e.getMessage());
            return;
        }
        synchronized (startedApps) {
            startedApps.add(info);
        }
        CacheManager.saveOneAppRegisterTask(this, info);

        PushItem item = new PushItem();
        item.setAppId(info.getAppId());
        item.setPkg(info.getPkg());
        item.setGameVer(info.getGameVer());
        item.setChannel(info.getChannel());
        item.setVer(CCPushUtils.buildDeviceInfo(this).getVer());
        CacheManager.saveOneDeviceSubmitTask(this, item);
        CCPushUtils.setTaskAlarm(0);

        // Messages cached for this package are dispatched first. The register is sent at once only
        // if init has already succeeded; otherwise it waits as the saved task.
        MessageDispatcher.getInstance(this).dispatchCachedMessages(info.getPkg());
        if (CCExecute.initDone) {
            CCPushUtils.sendAppRegister(this);
        }
    }

    /** 已启动应用中 app id 为 appId 的包名, 没有时为 null */
    static String findStartedPackage(String appId) {
        synchronized (startedApps) {
            for (PushAppCredentials info : startedApps) {
                // Matching ignores case, and the first entry added wins.
                if (info.getAppId().equalsIgnoreCase(appId)) {
                    return info.getPkg();
                }
            }
        }
        return null;
    }

    /**
     * The ticker extra becomes the custom parameter. For cancels, show_immediately is absent and
     * reads false.
     */
    private static LocalTimer readTimer(Intent intent, String pkg) {
        LocalTimer timer = new LocalTimer();
        timer.setTime(intent.getLongExtra("time", 0));
        timer.setCustomParam(intent.getStringExtra("ticker"));
        timer.setNotifyTitle(intent.getStringExtra("title"));
        timer.setNotifyText(intent.getStringExtra("text"));
        timer.setGamePkg(pkg);
        timer.setTimeoutAvailable(intent.getBooleanExtra("show_immediately", false));
        return timer;
    }

    /** 显示到时(或要求立即显示)的本地通知, 并为下一个本地通知定时 */
    static void checkLocalTimers() {
        long now = System.currentTimeMillis();
        long next = Long.MAX_VALUE;
        for (LocalTimer timer : CacheManager.loadLocalTimers(appContext)) {
            // A timer is due when it is marked show-immediately or when its time is not after now.
            // For example, at now = 10000, timers at 9000 and 12000 give one broadcast and next =
            // 12000, so the check reruns in 2000 ms.
            if (timer.isTimeoutAvailable() || timer.getTime() <= now) {
                Intent intent = new Intent("com.cocos.push.service.action.notification.SHOW");
                // The broadcast is limited to the timer's own package. The timer is deleted once
                // sent, so it is shown only once.
                intent.setPackage(timer.getGamePkg());
                intent.putExtra("is_local_timer", true);
                intent.putExtra("package", timer.getGamePkg());
                intent.putExtra("notify_title", timer.getNotifyTitle());
                intent.putExtra("notify_text", timer.getNotifyText());
                intent.putExtra("notify_custom_param", timer.getCustomParam());
                appContext.sendBroadcast(intent);
                CacheManager.delOneLocalTimerFromCache(appContext, timer);
            } else {
                next = Math.min(next, timer.getTime());
            }
        }
        // Any earlier scheduled check is dropped first; when no timer is left pending, none is
        // scheduled.
        TimerHandler.getInstance().removeCallbacks(timerCheck);
        if (next != Long.MAX_VALUE) {
            TimerHandler.getInstance().postDelayed(timerCheck, next - now);
        }
    }

    /** 通知被点击: 本地通知交给应用, 推送通知打开网址或应用并记录点击 */
    private void onNotificationClick(Intent intent, String pkg) {
        String customParam = intent.getStringExtra("customParam");
        // A customParam marks a local-timer notification. It goes back to the app as send_flag 2
        // with msg_id 601, and no click is reported.
        if (customParam != null) {
            Intent local = new Intent("com.cocos.push.service.action.RECEIVE");
            local.setPackage(pkg);
            local.putExtra("send_flag", 2);
            local.putExtra("msg_id", 601);
            local.putExtra("notify_custom_param", customParam);
            sendBroadcast(local);
            return;
        }

        String url = intent.getStringExtra("notifyOnClickOpenUrl");
        Intent open;
        // A non-empty URL opens a view intent; otherwise the app's launcher activity starts with
        // the push params.
        if (!TextUtils.isEmpty(url)) {
            open = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        } else {
            open = new Intent(Intent.ACTION_MAIN);
            open.addCategory(Intent.CATEGORY_LAUNCHER);
            open.setClassName(pkg, CCPushUtils.getLauncherActivity(this, pkg));
            open.putExtra("params", intent.getStringExtra("params"));
        }
        // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a non-activity
        // context such as this service.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A failed start is only logged; the click is still reported below.
        try {
            startActivity(open);
        } catch (Exception e) {
            Logger.logError("open notification target failed " + e.getMessage());
        }
        // The flag is true when no URL was opened. The target is then the package; otherwise it is
        // the URL.
        CCPushUtils.reportNotificationClick(this, intent.getStringExtra("msgId"), TextUtils.isEmpty(url),
                TextUtils.isEmpty(url) ? pkg : url);
    }

    public static int nextSeq() {
        return seq.incrementAndGet();
    }

    private static synchronized List<PushPackage> getCachePackages() {
        if (cachePackages == null) {
            // The first call loads the saved queue, which needs appContext to be set already.
            cachePackages = CacheManager.loadCachePackage(appContext);
        }
        return cachePackages;
    }

    /** 请求先缓存, 连接可用后逐个发送 */
    private static synchronized void cachePackage(PushPackage pack) {
        // The request is added at the tail and saved before the send attempt, so it survives even
        // if sending never starts.
        getCachePackages().add(pack);
        CacheManager.saveCachePackage(appContext, cachePackages);
        sendNextCachePackage();
    }

    /** 发送缓存中的第一个请求; 它的应答到达(removeCachePackage)前不发下一个 */
    public static synchronized void sendNextCachePackage() {
        // Sends nothing before registration completes (CCExecute.ready), while a reply is pending,
        // or when the queue is empty. The head stays in the list until its reply arrives.
        if (!CCExecute.ready || sending != null || getCachePackages().isEmpty()) {
            return;
        }
        sending = cachePackages.get(0);
        EventBus.post(new MessageTask(7, 0, 0, sending));
    }

    /** 收到应答: 移除第一个同类请求并发送下一个 */
    public static synchronized void removeCachePackage(int msgId) {
        // Removes the first queued package with the same msgId, which need not be the one in
        // flight; sending is cleared only when it is. For example, with [1004, 1005] queued, 1004
        // in flight and a 1005 reply, 1005 is removed and the queue keeps waiting on 1004. The
        // break right after the remove stops the loop from stepping the iterator over the changed
        // list.
        for (PushPackage pack : getCachePackages()) {
            if (pack.getMsgId() == msgId) {
                cachePackages.remove(pack);
                if (pack == sending) {
                    sending = null;
                }
                CacheManager.saveCachePackage(appContext, cachePackages);
                break;
            }
        }
        sendNextCachePackage();
    }

    /** 连接断开: 清除连接状态, 已启动的应用在重连后重新注册 */
    public static synchronized void onSocketDisconnect() {
        CCExecute.connected = false;
        CCExecute.initDone = false;
        CCExecute.ready = false;
        connecting = false;
        // Clearing sending lets the queue head be sent again after reconnecting; the queued
        // packages themselves are kept.
        sending = null;
        synchronized (startedApps) {
            for (PushAppCredentials info : startedApps) {
                CacheManager.saveOneAppRegisterTask(appContext, info);
            }
        }
    }

    /** EventBus 线程上的任务处理 */
    static void handleTask(int what, Object obj) {
        switch (what) {
            case 0:
                connect();
                break;
            case 2:
                connecting = false;
                CCExecute.connected = true;
                // The 1001 init goes straight to PushManager rather than through the queue, since
                // the queue holds everything back until CCExecute.ready.
                sendInit();
                break;
            case 3:
                connecting = false;
                CCExecute.connected = false;
                // The next connect then picks the following server in the list.
                CCExecute.roundOfRetry++;
                CCPushUtils.setTaskAlarm(1);
                break;
            case 4:
                CCPushUtils.handlePackage((PushPackage) obj);
                break;
            case 7:
                // On a failed send, sending is cleared only if it is still this package. The
                // package stays at the head of the queue for the next sendNextCachePackage call.
                if (!PushManager.sendMessage((PushPackage) obj)) {
                    synchronized (CCPushService.class) {
                        if (obj == sending) {
                            sending = null;
                        }
                    }
                }
                break;
            case 8:
                // Acts on the current state: reconnect when down, resend init when connected but
                // not yet initialised, and otherwise send a 1002 package with no body.
                if (!CCExecute.connected) {
                    connect();
                } else if (!CCExecute.initDone) {
                    sendInit();
                } else {
                    PushManager.sendMessage(new PushPackage(1002, null));
                }
                break;
            default:
                break;
        }
    }

    private static void sendInit() {
        PushManager.sendMessage(new PushPackage(1001, CCPushUtils.buildRequestJson(1001, CCPushUtils.buildDeviceInfo(appContext))));
    }

    /** 连接服务器列表(serverListTest 优先于 serverList)中轮到的服务器 */
    private static void connect() {
        if (CCExecute.connected || connecting) {
            return;
        }
        // With no network, only the retry alarm is set, and connecting stays false.
        if (NetworkStateManager.getInstance().getNetworkType() == "none") {
            CCPushUtils.setTaskAlarm(1);
            return;
        }
        // The list is filled only when empty, and a non-empty test setting replaces the normal
        // list entirely. Test items split on # and then on ; into host and port, so
        // #h1;5000#h2;5001 gives two servers; empty pieces, such as the one before the first #,
        // are skipped.
        if (CCExecute.serverList.isEmpty()) {
            String test = CacheManager.readServerListTest(appContext);
            if (!TextUtils.isEmpty(test)) {
                for (String item : test.trim().split("#")) {
                    if (!TextUtils.isEmpty(item)) {
                        String[] addr = item.split(";");
                        CCExecute.serverList.add(new ServerAddress(addr[0], Integer.parseInt(addr[1])));
                    }
                }
            } else {
                CCExecute.serverList.addAll(CacheManager.readServerList(appContext));
            }
        }
        // roundOfRetry picks servers round-robin: with two servers and roundOfRetry 3, the index
        // is 1.
        ServerAddress server = CCExecute.serverList.get(CCExecute.roundOfRetry % CCExecute.serverList.size());
        // connecting is set before the call, so further connect tasks are skipped until task 2 or
        // 3 arrives.
        connecting = true;
        PushManager.connect(server.getHost(), server.getPort());
    }
}
