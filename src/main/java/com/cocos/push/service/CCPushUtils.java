/*
 * Client-side helper for a push-service process, built almost entirely from static methods.
 * handlePackage takes each incoming server package and passes its body through parseResponse,
 * which picks a model type by the package's numeric id. It then updates the shared flags in
 * CCExecute and the caches in CacheManager. Finally it either posts a reply task to EventBus,
 * broadcasts to the target app, or schedules a TimerManager alarm. App registration runs as a
 * chain: sendAppRegister sends one pending task, each register reply removes that task and calls
 * sendAppRegister again, and once none remain CCExecute.ready is set and the cached outbound
 * packages are flushed. The remaining methods are standalone helpers for files, zlib compression,
 * HTTP posting, device and package queries, JSON building and input checks; many of them catch
 * their own exceptions and return an empty string, false or null instead of throwing.
 */
package com.cocos.push.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.valnetec.push.analyse.AnalyseConfig;
import com.valnetec.push.analyse.AppInfo;
import com.valnetec.push.android.http.CCLog;
import com.cocos.MessageType;
import com.cocos.ReceiverType;
import com.cocos.push.service.cache.PushDbHelper;
import com.cocos.push.service.cache2.CacheManager;
import com.cocos.push.service.cache2.NetworkStateManager;
import com.cocos.push.service.cache2.NotifyIconManager;
import com.cocos.push.service.cache2.PushLogger;
import com.cocos.push.service.cache2.QuietHoursManager;
import com.cocos.push.service.cache2.TimerHelper;
import com.cocos.push.service.cache2.UniqueIdProvider;
import com.cocos.push.service.model.AccountMessage;
import com.cocos.push.service.model.AckResponse;
import com.cocos.push.service.model.AliasInfo;
import com.cocos.push.service.model.AppMsg;
import com.cocos.push.service.model.DeviceInfo;
import com.cocos.push.service.model.HeartBeatResponse;
import com.cocos.push.service.model.HeartBeatStrategy;
import com.cocos.push.service.model.HttpResult;
import com.cocos.push.service.model.ImMessage;
import com.cocos.push.service.model.ImSendResult;
import com.cocos.push.service.model.InitResponse;
import com.cocos.push.service.model.LoginMessage;
import com.cocos.push.service.model.PushAppCredentials;
import com.cocos.push.service.model.PushItem;
import com.cocos.push.service.model.PushRequest;
import com.cocos.push.service.model.PushResponse;
import com.cocos.push.service.model.TagMessage;
import com.cocos.push.service.model.TagRequest;
import com.tellerio.push.analytics.EventUploader;
import com.tellerio.push.analytics.Logger;
import com.tellerio.push.feedback.FeedbackStore;
import com.tellerio.push.feedback.PushPayload;
import com.tellerio.push.status.PushStatus;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances carry only the two IM fields filled by parseImMessage; every other member is static
 * and shares process-wide state through CCExecute, CacheManager and CCPushService.
 */
public class CCPushUtils
{
    /**
     * Filled by parseImMessage from the IM object's msg_content value, not from any session field
     * in the reply.
     */
    private String sessionId;
    private String sender;
    /**
     * Created lazily by getExecutor under the class lock, and stays null until the first
     * background task is submitted.
     */
    private static ExecutorService executor = null;

    /**
     * 消息包处理
     */
    public static void handlePackage(PushPackage pack) {
        if (null == pack) {
            PushLogger.logError("CCPackageHandler.handle() pack==null");
            return;
        }

        switch (pack.getMsgId()) {
            /// 初始化请求
            case 1001:
                PushLogger.logDebug("message init");
                // parseResponse returns null when the body is not valid JSON. That case falls
                // through to the failure log and alarm 4 below, the same as a reply whose ret_code
                // is not 0.
                Object objRet = CCPushUtils.parseResponse(1001, pack.getData());
                if (objRet != null) {
                    InitResponse ret = (InitResponse)objRet;
                    if(ret.getRetCode() == 0){
                        //初始化成功
                        CCExecute.initDone = true;

                        // The server list and retry round in CCExecute are reset only on a
                        // successful init; the failure path below leaves both as they were.
                        if (CCExecute.serverList != null)
                            CCExecute.serverList.clear();
                        CCExecute.roundOfRetry = 0;
                        TimerHelper.refresh(CCPushService.appContext);

                        // The reply's strategy block is copied into a HeartBeatStrategy and
                        // persisted. Fields absent from the reply were parsed as 0, so a reply
                        // without a strategy stores zeros.
                        HeartBeatStrategy strategy = null;
                        if (null != ret) {
                            strategy = new HeartBeatStrategy();
                            strategy.setInterval(ret.getInterval());
                            strategy.setTimeout(ret.getTimeout());
                            strategy.setRetrys(ret.getRetrys());
                        }

                        CacheManager.saveHeartBeatStrategy(CCPushService.appContext, strategy);

                        // Registration has to start after initDone is set above. sendAppRegister
                        // checks initDone, and without it the call would only schedule alarm 3.
                        sendAppRegister(CCPushService.appContext);
                        setTaskAlarm(2);
                        return;
                    }
                }
                PushLogger.logInfo("cocos push sdk init failed!");
                // Reached both for an unparsable body and for a non-zero ret_code; init is then
                // retried through the timer set up for alarm code 4.
                setTaskAlarm(4);
                break;

            case 1002:
                PushLogger.logDebug("message heart beat");
                // Any heartbeat reply that parses as JSON refreshes the timer and overwrites the
                // stored strategy, whatever its ret_code; parseResponse reads that code but does
                // not keep it.
                objRet = CCPushUtils.parseResponse(1002, pack.getData());
                if (objRet != null) {
                    TimerHelper.refresh(CCPushService.appContext);

                    HeartBeatResponse ret = (HeartBeatResponse)objRet;
                    HeartBeatStrategy strategy = null;
                    if (null != ret) {
                        strategy = new HeartBeatStrategy();
                        strategy.setInterval(ret.getInterval());
                        strategy.setTimeout(ret.getTimeout());
                        strategy.setRetrys(ret.getRetrys());
                    }

                    CacheManager.saveHeartBeatStrategy(CCPushService.appContext, strategy);
                }
                break;
            /// 设置app状态
            case 1003:
                PushLogger.logDebug("message set app state");
                LoginMessage ccbodyLoginMessage = (LoginMessage)CCPushUtils.parseResponse(1003, pack.getData());
                if (ccbodyLoginMessage != null) {
                    // Replies carrying action "register" drive the one-task-at-a-time registration
                    // chain started by sendAppRegister; replies with any other action are treated
                    // like the tag and alias results.
                    if ("register".equals(ccbodyLoginMessage.getAction())) {
                        if (ccbodyLoginMessage.getRetCode() == 0) {
                            // The task with the reply's appid moves from the pending list to the
                            // success cache before the next pending task is looked up, so the
                            // check below sees only the tasks still waiting.
                            PushAppCredentials info = CacheManager.readOneAppRegisterTaskById(CCPushService.appContext, ccbodyLoginMessage.getAppId());
                            CacheManager.saveOneSuccessAppRegisterInCache(CCPushService.appContext, info);
                            CacheManager.removeOneAppRegisterTask(CCPushService.appContext, ccbodyLoginMessage.getAppId());

                            // Once the pending list is empty the service is marked ready and
                            // cached outbound packages are flushed. sendAppRegister takes the same
                            // path when it finds no register task.
                            if (CacheManager.readOneAppRegisterTask(CCPushService.appContext) != null) {
                                //有，继续发送其余的注册请求
                                sendAppRegister(CCPushService.appContext);
                            } else {
                                //全部注册完后连接可用，进行离线消息补发
                                PushLogger.logInfo("cocos push sdk init Success!");
                                CCExecute.ready = true;
                                CCPushService.sendNextCachePackage();
                            }
                        } else {
                            // A failed registration leaves its task pending. Another register
                            // request goes out only while some task is still pending, and nothing
                            // here marks the service ready.
                            if (CacheManager.readOneAppRegisterTask(CCPushService.appContext) != null) {
                                sendAppRegister(CCPushService.appContext);
                            }
                        }
                    } else {
                        // The reply is forwarded to the package named in its pkg field, with
                        // msg_id set to this package's id. Then the matching cached request is
                        // dropped and the next cached one is sent, which keeps cached requests
                        // flowing one at a time.
                        ccbodyLoginMessage = (LoginMessage)CCPushUtils.parseResponse(1003, pack.getData());
                        CCPushUtils.sendResultBroadcast(CCPushService.appContext, "com.cocos.push.service.action.RECEIVE", 2, 0, pack.getMsgId(), pack.getData(), ccbodyLoginMessage.getPkg());
                        CCPushService.removeCachePackage(pack.getMsgId());
                        CCPushService.sendNextCachePackage();
                    }
                }
                break;

            /// 设置标签
            case 1004:
                PushLogger.logDebug("message set tags");
                // Same forward, drop and send-next sequence as the non-register 1003 branch, keyed
                // on the incoming package's msg id.
                TagMessage ccbodyTagMessage = (TagMessage)CCPushUtils.parseResponse(1004, pack.getData());
                CCPushUtils.sendResultBroadcast(CCPushService.appContext, "com.cocos.push.service.action.RECEIVE", 2, 0, pack.getMsgId(), pack.getData(), ccbodyTagMessage.getPkg());
                CCPushService.removeCachePackage(pack.getMsgId());
                CCPushService.sendNextCachePackage();
                break;

            /// 设置账号
            case 1005:
                PushLogger.logDebug("message set account");
                // Same sequence again for the alias result; the receiving app reads the raw reply
                // from the package_body extra.
                AccountMessage ccbodyAccountMessage = (AccountMessage)CCPushUtils.parseResponse(1005, pack.getData());
                CCPushUtils.sendResultBroadcast(CCPushService.appContext, "com.cocos.push.service.action.RECEIVE", 2, 0, pack.getMsgId(), pack.getData(), ccbodyAccountMessage.getPkg());
                CCPushService.removeCachePackage(pack.getMsgId());
                CCPushService.sendNextCachePackage();
                break;

            /// 消息接收
            case 611:
            // Ids 611 and 1006 share this path. The body is always parsed with 1006, which
            // parseResponse handles the same as 611, and the returned type (PushResponse or
            // ImMessage) decides the branch.
            case 1006:
                PushLogger.logDebug("message push");
                String curResponse = pack.getData();
                Object result = CCPushUtils.parseResponse(1006, curResponse);
                if (result instanceof PushResponse) {
                    PushResponse ccbodyPushResponse = (PushResponse)result;
                    int msgId = pack.getMsgId();
                    if (null != ccbodyPushResponse) {
                        Context context = CCPushService.appContext;

                        PushLogger.logDebug("send feedback push msg request.");
                        // The ack is posted only while the socket is connected and init has
                        // completed; otherwise processing continues without one. It reuses the
                        // incoming package's msg id, and it is sent before the duplicate check
                        // below, so a redelivered message is acknowledged again before being
                        // dropped.
                        if (CCExecute.connected && CCExecute.initDone) {
                            //发送消息回执
                            ImSendResult imSendResult = new ImSendResult();
                            imSendResult.setAppId(ccbodyPushResponse.getAppId());
                            imSendResult.setContext(ccbodyPushResponse.getContext());
                            imSendResult.setMsgId(ccbodyPushResponse.getMsgId());
                            imSendResult.setRetCode(0);
                            imSendResult.setRetMsg("success.");
                            String msgRet = CCPushUtils.buildRequestJson(1006, imSendResult);

                            PushPackage ackPack = new PushPackage(1006, msgRet);
                            ackPack.setMsgId(msgId);
                            EventBus.post(new MessageTask(7, 0, 0, ackPack));
                        }

                        // The same appid/msgId map is reused for every report event on this
                        // message, including the repeated and debug events below.
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("appId", ccbodyPushResponse.getAppId());
                        map.put("msgId", ccbodyPushResponse.getMsgId());
                        CCPushUtils.reportEvent("cc_push_receive_push", map, true);

                        //记录消息接收事件
                        String feedbackMsgId = ccbodyPushResponse.getMsgId();
                        // A feedback record is stored only when the message has an id.
                        // reportNotificationClick later loads it by that id and adds click details
                        // before uploading.
                        if (!TextUtils.isEmpty(feedbackMsgId)) {
                            Logger.debug("MJPushFeedback.onReceiveNotificationEvent msgId is : " + feedbackMsgId);
                            String receiveInfo = PushPayload.buildPayload(context, feedbackMsgId);
                            FeedbackStore.getInstance().saveFeedback(context, feedbackMsgId, receiveInfo);
                        } else {
                            Logger.warn("MJPushFeedback.onReceiveNotificationEvent msgId is empty");
                        }

                        //重复消息直接抛弃
                        String cacheKey = ccbodyPushResponse.getMsgId();
                        // cacheKeys is a static set owned by CacheManager and created lazily here;
                        // this method only adds to it. Example: two deliveries with msgid m1 — the
                        // first is added and delivered, the second hits contains(), reports a
                        // repeat and breaks out.
                        if (CacheManager.cacheKeys == null) {
                            CacheManager.cacheKeys = new HashSet<String>();
                        }
                        if (CacheManager.cacheKeys.contains(cacheKey)) {
                            CCPushUtils.reportEvent("cc_push_repeated_msgid", map, true);
                            PushLogger.logDebug("CCPackageHandler receive repeated push msg.");
                            break;
                        }
                        CacheManager.cacheKeys.add(cacheKey);

                        // Debug messages are acknowledged, recorded and reported but never reach
                        // the app. parseResponse sets the flag only when options.debug.flag equals
                        // "silent".
                        if (ccbodyPushResponse.isDebug()) {
                            CCPushUtils.reportEvent("cc_push_receive_debug_push", map, true);
                            PushLogger.logDebug("CCPackageHandler receive debug push msg.");
                            break;
                        }

                        // Without a pkg, the message goes to the package that findStartedPackage
                        // returns for its appid, and is dropped if that is null. With a pkg,
                        // sendPushMessage chooses between in-app delivery and a notification.
                        if (TextUtils.isEmpty(ccbodyPushResponse.getPkg())) {
                            String appPkg = CCPushService.findStartedPackage(ccbodyPushResponse.getAppId());
                            if (appPkg != null) {
                                CCPushUtils.sendResultBroadcast(CCPushService.appContext, "com.cocos.push.service.action.MESSAGE_V2", 2, 0, 1006, curResponse, appPkg);
                            }
                        } else {
                            CCPushUtils.sendPushMessage(CCPushService.appContext, ccbodyPushResponse, 1006, curResponse, true);
                        }
                    }

                } else if (result instanceof ImMessage) {
                    ImMessage imMessage = (ImMessage)result;
                    int msgId = pack.getMsgId();
                    if (null != imMessage) {
                        if (CCExecute.connected && CCExecute.initDone) {
                            //发送消息回执
                            ImSendResult imSendResult = new ImSendResult();
                            imSendResult.setAppId(imMessage.getAppId());
                            imSendResult.setMsgId(imMessage.getMsgId());
                            imSendResult.setContext(imMessage.getContext());
                            imSendResult.setRetCode(0);
                            imSendResult.setRetMsg("success.");
                            // Built with 611 so the ack's inner msg object carries type 2, but it
                            // is sent in a 1006 package like the push ack above.
                            String msgRet = CCPushUtils.buildRequestJson(611, imSendResult);

                            PushPackage remotePack = new PushPackage(1006, msgRet);
                            remotePack.setMsgId(msgId);
                            EventBus.post(new MessageTask(7, 0, 0, remotePack));
                        }

                        //重复消息直接抛弃
                        String cacheKey = imMessage.getMsgId();
                        // IM messages share the same dedup set as push messages, so a push and an
                        // IM message with the same msgid also count as repeats of each other.
                        if (CacheManager.cacheKeys == null) {
                            CacheManager.cacheKeys = new HashSet<String>();
                        }
                        if (CacheManager.cacheKeys.contains(cacheKey)) {
                            PushLogger.logDebug("CCPackageHandler receive repeated im msg.");
                            break;
                        }
                        CacheManager.cacheKeys.add(cacheKey);

                        // IM messages are broadcast only when they name a target package; unlike
                        // push messages, there is no lookup by appid.
                        String targetPkg = imMessage.getPkg();
                        if (!TextUtils.isEmpty(targetPkg)) {
                            CCPushUtils.sendResultBroadcast(CCPushService.appContext, "com.cocos.push.service.action.MESSAGE", 2, 0, 611, curResponse, targetPkg);
                        }
                    }
                } else {
                    PushLogger.logError("receive push msg. ret=null");
                }
                break;

            case 1007:
                // A send-result reply is forwarded with msg_id 610 to the started app for its
                // appid. Its cached request is removed even if no app was found. Unlike the
                // 1003–1005 branches, no next cached package is sent from here.
                Object imRet = CCPushUtils.parseResponse(1007, pack.getData());
                if (imRet != null) {
                    ImSendResult ret = (ImSendResult)imRet;
                    String appPkg = CCPushService.findStartedPackage(ret.getAppId());
                    if (appPkg != null) {
                        CCPushUtils.sendResultBroadcast(CCPushService.appContext, "com.cocos.push.service.action.RECEIVE", 2, 0, 610, pack.getData(), appPkg);
                    }
                    CCPushService.removeCachePackage(pack.getMsgId());
                }
                break;

            default:
                break;
        }
    }

    /**
     * Delivers a parsed push to its target package. Uninstalled targets are reported and lose
     * their silent-notify setting. App messages are broadcast if the target has a process outside
     * the push service, and stored for later if not. Plain messages become a notification
     * broadcast unless silent notify is on and the app is in the foreground. needReport gates only
     * the analytics events.
     */
    public static void sendPushMessage(final Context context, final PushResponse pushMsg, int msgId, String curResponse, boolean needReport) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("appId", pushMsg.getAppId());
        map.put("msgId", pushMsg.getMsgId());

        //应用未安装，直接忽略接收
        boolean result = CCPushUtils.isPackageInstalled(context, pushMsg.getPkg());
        // The silent-notify entry is removed whether or not needReport is set, so the cache
        // cleanup also happens for calls that skip reporting.
        if (!result) {
            PushLogger.logDebug("receive push. Target app is not found.");

            if (needReport) {
                CCPushUtils.reportEvent("cc_push_pkg_not_exist", map, true);
            }

            //删除静默通知配置
            CacheManager.removeSilentNotify(context, pushMsg.getPkg());
            return;
        }

        // appmsg takes precedence: a push carrying both appmsg and msg is handled only as an app
        // message, and a push carrying neither does nothing after the install check.
        if (!TextUtils.isEmpty(pushMsg.getAppMsg())) {
            //app内消息
            if (!CCPushUtils.isProcessRunning(context, pushMsg.getPkg())) {
                AppMsg save = new AppMsg();
                save.setAppId(pushMsg.getAppId());
                save.setPkg(pushMsg.getPkg());
                save.setMsgId(pushMsg.getMsgId());
                save.setAppMsg(pushMsg.getAppMsg());
                // When the target has no separate process, the message is cached through
                // CacheManager under its appid, package and msgid instead of being broadcast.
                CacheManager.saveAppPushInfo(context, save);
            } else {
                //通知app进程收消息
                CCPushUtils.sendResultBroadcast(context,
                        "com.cocos.push.service.action.MESSAGE",
                        2,
                        0,
                        msgId,
                        curResponse,
                        pushMsg.getPkg());

                if (needReport) {
                    CCPushUtils.reportEvent("cc_push_message_broadcast", map, true);
                }
            }
        } else if (!TextUtils.isEmpty(pushMsg.getMsg())) {
            //通知消息
            //如果开启静默推送, 当前app不在前台的时候显示通知, 否则不显示.
            if (CacheManager.isSilentNotify(context, pushMsg.getPkg()) && CCPushUtils.isAppForeground(context, pushMsg.getPkg())) {
                // Reached only when silent notify is enabled for the package and that package owns
                // the top task. The reason is added to the shared map so the event records why no
                // notification appeared.
                map.put("reason", "foreground");
                PushLogger.logDebug("receive notification push msg. Target app is Running. msg=" + pushMsg.getMsg());

                if (needReport) {
                    CCPushUtils.reportEvent("cc_push_not_show_notification", map, true);
                }
            } else {
                //显示通知
                if (needReport) {
                    CCPushUtils.reportEvent("cc_push_show_notification", map, true);
                }

                // An empty title falls back to the target app's label; getAppLabel returns the
                // empty string if the label cannot be read.
                if (TextUtils.isEmpty(pushMsg.getTitle())) {
                    pushMsg.setTitle(CCPushUtils.getAppLabel(context, pushMsg.getPkg()));
                }

                // With an icon URL, the notification is sent only from the loader's callback and
                // only if loading succeeded. A failed load drops the notification, even though the
                // show event was already reported above.
                if (!TextUtils.isEmpty(pushMsg.getIconUrl())) {
                    NotifyIconManager.getInstance(context).loadIcon(pushMsg.getIconUrl(), new NotifyIconManager.IconCallback() {
                        @Override
                        public void onResult(boolean isSuccess) {
                            if (isSuccess) {
                                CCPushUtils.sendNotificationBroadcast(context, "com.cocos.push.service.action.notification.SHOW", pushMsg);
                            } else {
                                return;
                            }
                        }
                    });
                } else {
                    CCPushUtils.sendNotificationBroadcast(context, "com.cocos.push.service.action.notification.SHOW", pushMsg);
                }
            }
        }
    }

    /**
     * Forwards to the shared reporter with an empty second argument and true as the last, whatever
     * sync is.
     */
    public static void reportEvent(String eventName, Map<String, Object> params, boolean sync) {
        AnalyseConfig.getCocoReporter().reportEvent(eventName, "", params, true);
    }


    /**
     * Compress input using ZLib at the best compression level.
     *
     * @param input Data to compress.
     * @param offset Unused; compression always starts at index 0.
     * @param length Number of bytes to compress.
     * @param level Unused; the best compression level is always applied.
     * @return Compressed representation of given input.
     */
    public static byte[] deflate(final byte[] input, final int offset,
                                 final int length, final int level) {
        final ByteArrayOutputStream baos;

        // The output buffer starts at the input length and grows as needed; only the first length
        // bytes of input are read.
        baos = new ByteArrayOutputStream(length);
        final Deflater deflater = new Deflater();
        try {
            deflater.setLevel(Deflater.BEST_COMPRESSION);
            deflater.setInput(input, 0, length);
            deflater.finish();

            final byte[] buffer = new byte[1024];
            // finish() was called before the loop, so each deflate pass drains up to 1024
            // compressed bytes until the stream is complete. end() in finally frees the native
            // zlib state even if a write throws.
            while (!deflater.finished()) {
                // keep compressing
                final int got = deflater.deflate(buffer);
                baos.write(buffer, 0, got);
            }
        } finally {
            deflater.end();
        }
        return baos.toByteArray();
    }

    /**
     * Compress given string.
     *
     * @param input String to compress.
     * @return Compressed representation of input.
     * @throws java.io.UnsupportedEncodingException
     *             If its not possible to decode given string.
     */
    public static byte[] compressString(String input)
            throws UnsupportedEncodingException {
        final byte[] bytes;
        // Encodes as UTF-8 before compressing. inflateToString reverses this:
        // compressString("abc") fed to inflateToString gives back "abc".
        bytes = input.getBytes("UTF-8");
        return deflate(bytes, 0, bytes.length, Deflater.BEST_COMPRESSION);
    }

    /**
     * Decompress contents of input.
     *
     * @param input Data to decompress.
     * @return Decompressed string.
     * @throws UnsupportedEncodingException
     *             If an error occurs while encoding obtained string.
     */
    public static String inflateToString(final byte[] input)
            throws DataFormatException, UnsupportedEncodingException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(
                input.length);
        // Empty input skips inflation entirely and returns the empty string.
        if (input.length > 0) {
            final Inflater inflater = new Inflater();
            try {
                inflater.setInput(input);
                final byte[] buffer = new byte[1024];
                while (!inflater.finished()) {
                    final int got = inflater.inflate(buffer);
                    // No output while the inflater still wants input means the data ended early.
                    // This DataFormatException is checked, so it bypasses the RuntimeException
                    // catch below and reaches the caller.
                    if (got == 0 && inflater.needsInput()) {
                        throw new DataFormatException("incomplete input");
                    }
                    baos.write(buffer, 0, got);
                }
            }catch(RuntimeException e){
                e.printStackTrace();
            }finally {
                inflater.end();
            }
        }
        return new String(baos.toByteArray(), "UTF-8");
    }

    /** 读取文件内容到字节数组中 */
    public static synchronized byte[] readFileBytesFromPath(String strFilePath) throws IOException
    {
        // All synchronized static methods here share the class lock, so file reads and writes,
        // mapToJsonObject and getExecutor never run at the same time as each other.
        return readFileBytes(new File(strFilePath));
    }

    /** 读取文件内容到字节数组中 */
    public static synchronized byte[] readFileBytes(File file) throws IOException {
        // A null file is rejected with an explicit message instead of failing inside
        // FileInputStream.
        if (file == null)
            throw new NullPointerException(
                    "failed to read file with null fp pointer");
        FileInputStream fis = new FileInputStream(file);
        final int BUFSZ = 1000;
        byte[] buffer = new byte[BUFSZ];
        BufferedInputStream bis = new BufferedInputStream(fis, BUFSZ);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int len;
        // read returns -1 only at end of stream, and the loop copies every chunk it gets. Closing
        // the buffered stream also closes the underlying FileInputStream.
        while ((len = bis.read(buffer, 0, BUFSZ)) >= 0) {
            baos.write(buffer, 0, len);
        }
        bis.close();
        byte[] bixCfg = baos.toByteArray();
        return bixCfg;
    }

    /**
     * Creates the file and any missing parent directories first, returning false if that fails;
     * otherwise it returns whatever writeFileBytes returns. Example: "/sd/x/a.bin" with no "/sd/x"
     * makes the directory, creates an empty file, then writes the data.
     */
    public static synchronized boolean writeFileBytesToPath(String strPath, byte[] data) throws IOException {
        if (!pathExists(strPath, false) && !createFile(strPath)) {
            return false;
        }

        return writeFileBytes(new File(strPath), data);
    }

    /**
     * Overwrites an existing regular file from its start, since append is false. A missing file, a
     * directory or null data returns false without touching the disk.
     */
    public static synchronized boolean writeFileBytes(File file, byte[] data) throws IOException {
        if ((null == file) || (false == file.exists()) || (false == file.isFile())) {
            return false;
        }

        if (null == data) {
            return false;
        }

        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        FileOutputStream fos = new FileOutputStream(file, false);
        byte[] buffer = new byte[data.length];
        bis.read(buffer, 0, buffer.length);
        fos.write(buffer, 0, data.length);
        fos.flush();
        fos.close();
        return true;
    }

    /**
     * With bIsDir true the path must be an existing directory; with false it must exist and not be
     * a directory, so any non-directory entry counts.
     */
    public static boolean pathExists(String strPath, boolean bIsDir) {
        File file = new File(strPath);
        if (!file.exists()) {
            return false;
        }

        if (bIsDir) {
            return file.isDirectory();
        }

        if (file.isDirectory()) {
            return false;
        }

        return true;
    }

    /** 递归收集目录下所有文件的绝对路径 */
    public static void collectFiles(File dir, List<String> output) {
        // Depth-first walk. Every non-directory path is appended, even one that does not exist,
        // and directories whose listing returns null are skipped.
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            if (null == children)
                return;

            for (int i = 0; i < children.length; i++) {
                collectFiles(children[i], output);
            }
        } else {
            output.add(dir.getAbsolutePath());
        }
    }

    /**
     * Needs a '/' in the path: "a.txt" returns false, while "/sd/dir/a.txt" makes "/sd/dir"
     * through makeDirs and then creates the empty file. An existing regular file returns true at
     * once.
     */
    public static boolean createFile(String strPath) throws IOException
    {
        if (pathExists(strPath, false)) {
            return true;
        }

        int idx = strPath.lastIndexOf("/");
        if (idx == -1) {
            CCLog.d("faild make file 1");
            return false;
        }

        String parent = strPath.substring(0, idx);
        if (false == makeDirs(parent)) {
            CCLog.d("faild make file 2 " + parent);
            return false;
        }

        File file = new File(strPath);
        if (file.exists() && file.isFile())
            return true;
        CCLog.d("make new file " + strPath);
        return file.createNewFile();
    }

    public static boolean deleteEmptyFile(String strPath)
    {
        // A directory that still has entries is refused. Anything else returns File.delete's
        // result, which is false for a path that does not exist.
        File file = new File(strPath);
        if (file.isDirectory()) {
            if (file.list().length > 0) {
                return false;
            }
        }

        if (!file.delete()) {
            return false;
        }

        return true;
    }

    /**
     * Recursive: missing ancestors are created first, then this directory with mkdir. Example:
     * "/sd/x/y/" with only "/sd" present is trimmed to "/sd/x/y", recurses to "/sd/x" and "/sd",
     * which exists, then makes "/sd/x" and "/sd/x/y". A missing path with no '/' fails.
     */
    public static boolean makeDirs(String strPath) {
        // 去掉末尾的斜杠
        String dirPath = strPath;
        // Trailing slashes are removed so lastIndexOf finds the parent separator, but a lone "/"
        // is kept so the loop cannot empty the path.
        while (dirPath.endsWith("/")) {
            if ( dirPath.length() <= 1 )
                break;
            dirPath = dirPath.substring(0, dirPath.length()-1);
        }
        if (pathExists(dirPath, true)) {
            return true;
        }

        int idx = dirPath.lastIndexOf("/");
        if (idx == -1) {
            CCLog.d("failed to make dir 1 " + dirPath);
            return false;
        }

        String parent = dirPath.substring(0, idx);
        if (false == makeDirs(parent)) {
            CCLog.d("failed to make dir 2 " + parent);
            return false;
        }

        File file = new File(dirPath);
        boolean bRes = file.mkdir();
        if (!bRes)
        {
            CCLog.d("failed to make dir 3 " + dirPath);
        }
        return bRes;
    }

    /**
     * 检查是否有sd卡
     *
     * @return 是否挂载sd卡
     */
    public static boolean isExternalStorageMounted()
    {
        // Only the exact MEDIA_MOUNTED state counts; other states, including a read-only mount,
        // report false.
        boolean bSdcardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        return bSdcardExist;
    }

    /**
     * 获取外存目录的根绝对路径
     *
     * @return 外存目录的根绝对路径字符串
     */
    public static String getStorageRootPath()
    {
        String str;
        // Returns the external storage root when it is mounted, and otherwise the app's private
        // files directory from AppInfo's context. Both forms end in '/', so callers can append a
        // relative name directly.
        if (isExternalStorageMounted()) {
            boolean bSdcardExist = isExternalStorageMounted();
            if (bSdcardExist)
            {
                File sdRoot = Environment.getExternalStorageDirectory();
                str = sdRoot.getAbsolutePath() + "/";
            }
            else
            {
                str = "";
            }
        } else {
            File filesDir = AppInfo.getContext().getFilesDir();
            str = filesDir.getAbsolutePath() + "/";
        }

        return str;
    }

    /**
     * 将Map中的数据转化成json对象
     */
    public static synchronized JSONObject mapToJsonObject(Map<String, Object> m) {
        JSONObject jo = new JSONObject();
        // Keys and string values are URL-encoded, other values keep their type under an encoded
        // key. Example: {"user name": "a&b", "n": 3} becomes {"user+name": "a%26b", "n": 3}. An
        // entry that fails is logged and left out.
        for (Map.Entry<String, Object> entry : m.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            try {
                if (value instanceof String) {
                    jo.put(URLEncoder.encode(key, "UTF-8"),
                            URLEncoder.encode((String)value, "UTF-8"));
                } else {
                    jo.put(URLEncoder.encode(key, "UTF-8"), value);
                }
            } catch (Exception e) {
                CCLog.e("mapToJsonObj error, " + e.getMessage());
            }
        }
        return jo;
    }

    public static String md5Hex(String message) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest md;
        try {
            // If MD5 is unavailable the empty string is returned instead of the declared exception
            // being thrown.
            md = MessageDigest.getInstance("MD5");
        }catch(Exception e){
            CCLog.d("md5 exception "+e.getMessage());
            return "";
        }

        // Each char keeps only its low 8 bits, so for ASCII input the digest matches the MD5 of
        // its UTF-8 bytes.
        char[] cpCharSet = message.toCharArray();
        byte[] bsName = new byte[cpCharSet.length];
        for(int i=0;i<cpCharSet.length;i++)
        {
            bsName[i] = (byte)cpCharSet[i];
        }

        byte[] b = md.digest(bsName);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            // Masking turns the signed byte into 0..255, and values below 16 get a leading zero,
            // so the 16-byte digest always becomes 32 lowercase hex characters; byte 0x0a becomes
            // "0a".
            int iValue = b[i] & 0xFF;
            if(iValue<16) sb.append("0");
            sb.append(Integer.toHexString(iValue));
        }
        return sb.toString();
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    /**
     * The class lock makes sure only one executor is ever created. Its single thread runs tasks
     * one after another in submission order.
     */
    public synchronized static ExecutorService getExecutor() {
        if (null == executor) {
            executor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }

    public static void executeInBackground(Runnable task) {
        getExecutor().execute(task);
    }

    /**
     * Sends param as a text/xml POST with 30-second connect and read timeouts. Only HTTP 200 sets
     * success and content. An unknown host gives error code 1004 and either timeout gives 1001;
     * any other failure or status returns a result with neither set. The connection manager is
     * shut down in every case.
     */
    public static HttpResult postXml(String strUrl, String param) {
        HttpResult result = new HttpResult();
        HttpClient httpClient = null;
        try {
            httpClient = new DefaultHttpClient();
            // timeouts
            HttpParams httpParams = httpClient.getParams();
            HttpConnectionParams.setSoTimeout(httpParams, 1000 * 30);
            HttpConnectionParams.setConnectionTimeout(httpParams,
                    1000 * 30);
            HttpPost httpPost = new HttpPost(strUrl);
            httpPost.addHeader("Content-Type", "text/xml");
            // add data
            StringEntity entity = new StringEntity(param);
            httpPost.setEntity(entity);
            // send request
            HttpResponse response = httpClient.execute(httpPost);

            // get response
            int responseCode = response.getStatusLine().getStatusCode();
            if (responseCode == 200) {
                result.setContent(EntityUtils.toString(response.getEntity()));
                result.setSuccess(true);
                return result;
            }
        } catch (UnknownHostException uhe) {
            result.setErrorCode(1004);
            return result;
        } catch (SocketTimeoutException ste) {
            result.setErrorCode(1001);
            return result;
        } catch (ConnectTimeoutException cte) {
            result.setErrorCode(1001);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        } finally {
            try {
                if (httpClient != null) {
                    httpClient.getConnectionManager().shutdown();
                }
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Same result mapping as postXml, but a plain GET with 40-second connect and read timeouts.
     */
    public static HttpResult httpGet(String strUrl) {
        HttpResult result = new HttpResult();
        HttpClient httpClientGet = null;
        try {
            httpClientGet = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(strUrl);

            HttpParams httpParams2 = httpClientGet.getParams();
            HttpConnectionParams.setSoTimeout(httpParams2, 1000 * 40);
            HttpConnectionParams.setConnectionTimeout(httpParams2,
                    1000 * 40);

            HttpResponse response2 = httpClientGet.execute(httpGet);

            // get response
            int responseCode2 = response2.getStatusLine().getStatusCode();
            if (responseCode2 == 200) {
                result.setContent(EntityUtils.toString(response2.getEntity()));
                result.setSuccess(true);
                return result;
            }
        } catch (UnknownHostException uhe) {
            result.setErrorCode(1004);
            return result;
        } catch (SocketTimeoutException ste) {
            result.setErrorCode(1001);
            return result;
        } catch (ConnectTimeoutException cte) {
            result.setErrorCode(1001);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        } finally {
            try {
                if (httpClientGet != null) {
                    httpClientGet.getConnectionManager().shutdown();
                }
            } catch (Exception ignore) {
                ignore.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 发送结果广播
     */
    public static void sendResultBroadcast(Context context,
                                            String action,
                                            int sendFlag,
                                            int errorCode,
                                            int msgIDCmd,
                                            String body,
                                           String pkg) {
        // Receivers read the outcome from the send_flag, error_code, msg_id and package_body
        // extras; handlePackage passes the raw server reply as the body.
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("send_flag", sendFlag);
        intent.putExtra("error_code", errorCode);
        intent.putExtra("msg_id", msgIDCmd);
        intent.putExtra("package_body", body);
        // A null pkg leaves the intent implicit, so every receiver registered for the action gets
        // it; otherwise only that package does.
        if (null != pkg) {
            intent.setPackage(pkg);
        }

        context.sendBroadcast(intent);
    }

    public static void sendNotificationBroadcast(Context context,
                                                 String action,
                                                 PushResponse msg) {
        // Turns a parsed PushResponse into notification extras addressed to the target package.
        // The receiving side builds the notification from these keys, and is_local_timer is always
        // false on this path.
        Intent intent = new Intent();
        intent.setAction(action);
        boolean isLocalTimer = false;
        intent.putExtra("is_local_timer", isLocalTimer);
        intent.setPackage(msg.getPkg());
        intent.putExtra("notify_title", msg.getTitle());

        intent.putExtra("notify_text", msg.getMsg());

        intent.putExtra("package", msg.getPkg());
        intent.putExtra("notify_Appid", msg.getAppId());
        intent.putExtra("notify_Msgid", msg.getMsgId());
        intent.putExtra("notify_on_click_open_url", msg.getUrl());
        intent.putExtra("notify_on_click_confirm", msg.isOpenUrlConfirm());
        // During the package's quiet period, the message's own alert options are overridden: a
        // custom alert is forced with both sound and vibration off.
        if (QuietHoursManager.getInstance(context).isInSilentPeriod(msg.getPkg())) {
            intent.putExtra("notify_custom_alert", true);
            intent.putExtra("notify_alert_sound", false);
            intent.putExtra("notify_alert_vibrate", false);
        } else {
            intent.putExtra("notify_custom_alert", msg.isCustomAlert());
            intent.putExtra("notify_alert_sound", msg.isAlertSound());
            intent.putExtra("notify_alert_vibrate", msg.isVibrate());
        }
        intent.putExtra("notify_alert_delete", msg.isAlertDelete());

        if (!TextUtils.isEmpty(msg.getIconUrl())) {
            intent.putExtra("notifyCustomIconUrl", msg.getIconUrl());
        }

        // Custom params travel as the JSON text of the payload, which parseResponse takes from
        // options.params.
        intent.putExtra("notify_custom_params", msg.getPayload().toString());

        intent.putExtra("notify_open_app", msg.getDeeplink());

        context.sendBroadcast(intent);
    }

    /**
     * Always addressed to pkg, with send_flag 1 and msg_id 602 in the extras whatever sendFlag and
     * msgIDCmd are; operateType travels as silentTimeOperateType.
     */
    public static void sendSilentBroadcast(Context context,
                                            String action,
                                            int sendFlag,
                                            int errorCode,
                                            int msgIDCmd,
                                            String body,
                                           String pkg,
                                           int operateType) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra("send_flag", 1);
        intent.putExtra("error_code", errorCode);
        intent.putExtra("msg_id", 602);
        intent.putExtra("package_body", body);
        intent.putExtra("silentTimeOperateType", operateType);
        intent.setPackage(pkg);

        context.sendBroadcast(intent);
    }

    @SuppressLint("NewApi")
    public static String getDeviceIdentifier(Context context) {
        // Falls back step by step to the next source only when the previous one is null or empty:
        // ANDROID_ID, then the telephony device id, then the Wi-Fi MAC address, then the build
        // serial or a stored random id.
        String result = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (null == result || "".equals(result)) {
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (null != tm) {
                result = tm.getDeviceId();
            }

            if (null == result || "".equals(result)) {
                WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifi.getConnectionInfo();
                result = info.getMacAddress();

                if (null == result || "".equals(result)) {
                    // At API level 9 or later the build serial is used, so the random-id branch
                    // below runs only on older releases.
                    if (Build.VERSION.SDK_INT >= 9) {
                        result = Build.SERIAL;
                    } else {
                        StringBuffer sb = new StringBuffer();
                        sb.append("EMULATOR");
                        // The generated id is kept in a private preferences file, so later calls
                        // return the same value. It is "EMULATOR" followed by 32 characters, each
                        // picked by a random 0..99 value modulo 30 from the first 30 characters of
                        // the string, 40 characters in all.
                        SharedPreferences settings = context.getSharedPreferences("Joy", Context.MODE_PRIVATE);
                        result = settings.getString("ckid", null);
                        if (result == null || result.equals("")) {
                            String str = "1234567890abcdefghijklmnopqrstuvw";
                            for (int i = 0; i < 32; i++) {
                                int number = (int)(Math.random() * 100);
                                sb.append(str.charAt(number % 30));
                            }

                            result = sb.toString();
                            SharedPreferences.Editor localEditor = settings.edit();
                            localEditor.putString("ckid", result);
                            localEditor.commit();
                        }
                    }
                }
            }
        }

        return result;
    }

    public static String getUniqueId(Context context) {
        // Delegates to the UniqueIdProvider singleton; buildDeviceInfo sends this value as dvid
        // next to getDeviceIdentifier's ckid.
        return UniqueIdProvider.getInstance().getUniqueId(context);
    }

    public static String getAndroidId(Context context) {
        String result = "";
        try {
            // The empty default is kept only when the lookup throws; a missing setting returns
            // whatever getString returns.
            result = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String getAppId(Context context) {
        String result = "";
        try {
            // Reads the app id that saveAppConfig stored, or the empty string if none was saved or
            // reading failed.
            result = CCPushUtils.getStoredAppId(context);
        } catch (Exception e) {
            PushLogger.logRelease("CCCommMethod.getAppId null");
        }
        return result;
    }

    public static String getChannel(Context context) {
        String result = "";
        try {
            // Reads the channel stored by saveAppConfig from the same preferences file, or the
            // empty string if none was saved or reading failed.
            SharedPreferences pref = CCPushUtils.getConfigPrefs(context);
            result = pref.getString("channel", "");
        } catch (Exception e) {
            PushLogger.logRelease("CCCommMethod.getChannel null");
        }
        return result;
    }

    public static String getPackageName(Context context) {
        String result = "";
        try {
            PackageManager packMeManager = context.getPackageManager();
            // Looks up this app's own PackageInfo, so the result matches context.getPackageName()
            // unless the lookup fails, in which case it is the empty string.
            PackageInfo packInfo = packMeManager.getPackageInfo(context.getPackageName(), 0);
            result = packInfo.packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String getVersionName(Context context) {
        String result = "";
        try {
            PackageManager packMeManager = context.getPackageManager();
            PackageInfo packInfo = packMeManager.getPackageInfo(context.getPackageName(), 0);
            // versionName can be absent in the manifest, in which case this returns null rather
            // than the empty default.
            result = packInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String getOsVersion() {
        String result = "";
        try {
            result = Build.VERSION.RELEASE;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String getModel() {
        String result = "";
        try {
            result = Build.MODEL;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String getScreenResolution(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager winManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = winManager.getDefaultDisplay();
        display.getMetrics(metrics);
        // Height comes first: a portrait 1080×1920 display gives "1920,1080". Both values follow
        // the current orientation of the default display.
        return String.valueOf(metrics.heightPixels) + "," + String.valueOf(metrics.widthPixels);
    }

    public static String getCountry(Context context) {
        String result = "";
        try {
            result = context.getResources().getConfiguration().locale.getCountry();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String getLanguage(Context context) {
        String result = "";
        try {
            result = context.getResources().getConfiguration().locale.getLanguage();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String getMacAddress(Context context) {
        String result = "";
        try {
            // The MAC is read only with ACCESS_WIFI_STATE granted; without it, or when the
            // platform returns null, the result is the empty string.
            if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
                WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wiInfo = wm.getConnectionInfo();
                if (wiInfo != null) {
                    result = wiInfo.getMacAddress();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result == null ? "" : result;
    }

    public static String getImei(Context context) {
        // Returns null when there is no telephony service or no device id, and the empty string
        // only when the call throws, for example a SecurityException without permission.
        String result = null;
        try {
            TelephonyManager telManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (null != telManager) {
                result = telManager.getDeviceId();
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = "";
        }

        return result;
    }

    public static String getImsi(Context context) {
        // getSubscriberId can return null, for example without a SIM, so callers may get null
        // despite the empty default.
        String result = "";
        try {
            TelephonyManager telManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (null != telManager) {
                result = telManager.getSubscriberId();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static String getManufacturer() {
        String result = "";
        try {
            result = Build.MANUFACTURER;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String getCarrierCode(Context context) {
        // Maps the subscriber id's leading digits to "1", "2" or "3" by the prefix checks below.
        // Any other prefix, a missing id or an exception gives the empty string. Example: an id
        // starting with 46001 yields "2".
        String value = "";
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String code = null;
            if (null != tm) {
                code = tm.getSubscriberId();
            }
            if (code != null) {
                if (code.startsWith("46002") || code.startsWith("46000") || code.startsWith("46007")) {
                    value = "1";
                } else if (code.startsWith("46001")) {
                    value = "2";
                } else if (code.startsWith("46003")) {
                    value = "3";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            value = "";
        }
        return value;
    }

    public static String getCocosAid(Context context) {
        // Reads one application meta-data entry from the manifest. String.valueOf turns a numeric
        // value such as the integer 123 into "123"; a missing entry or any failure gives the empty
        // string.
        String value = "";
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info != null) {
                Bundle bundle = info.metaData;
                if (bundle != null) {
                    Object object = bundle.get("cocos_aid");
                    if (object != null) {
                        value = String.valueOf(object);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public static String getCocosCid(Context context) {
        // Same lookup as getCocosAid for a second meta-data key, with the same string conversion
        // and empty fallback.
        String value = "";
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info != null) {
                Bundle bundle = info.metaData;
                if (bundle != null) {
                    Object object = bundle.get("cocos_cid");
                    if (object != null) {
                        value = String.valueOf(object);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public static boolean isPackageInstalled(Context context, String pkg) {
        // An empty package name, an unknown package or any other failure all report false.
        boolean result = false;
        if (!TextUtils.isEmpty(pkg)) {
            try{
                PackageInfo info = context.getPackageManager().getPackageInfo(pkg, 0);
                if (null != info) {
                    result = true;
                }
            }catch(PackageManager.NameNotFoundException nex){
                result = false;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public static boolean isAppForeground(Context context, String pkg) {
        // Compares the package against the top activity of the most recent task only. An empty
        // task list or any failure ends in the catch and reports false.
        boolean result = false;
        if (!TextUtils.isEmpty(pkg)) {
            try {
                ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> taskInfos = manager.getRunningTasks(1);
                if (pkg.equals(taskInfos.get(0).topActivity.getPackageName())) {
                    result = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * 目标包是否在推送服务进程之外运行
     */
    private static boolean isProcessRunning(Context context, String pkg) {
        // A process whose name contains "cocos.push.service" is ignored, so the target counts as
        // running only in some other process. The inner break leaves only the current package
        // list; the outer loop keeps scanning, but the result stays true.
        boolean result = false;
        if (!TextUtils.isEmpty(pkg)) {
            try {
                ActivityManager actMgr = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> procList = actMgr.getRunningAppProcesses();
                Iterator<ActivityManager.RunningAppProcessInfo> i = procList.iterator();
                while (i.hasNext()) {
                    ActivityManager.RunningAppProcessInfo ps = i.next();
                    String[] str_arr = ps.pkgList;
                    for (int j = 0; j < str_arr.length; j++) {
                        if (pkg.equals(str_arr[j])) {
                            if (!ps.processName.contains("cocos.push.service")) {
                                result = true;
                                break;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    public static Intent buildServiceIntent(Context context) {
        // Targets the package currently running the service class, and falls back to this app's
        // own package when no such service is running.
        Intent intent = new Intent("cocos.push.service");
        String pkg = CCPushUtils.findRunningServicePackage(context, "com.cocos.push.service.CCPushService");
        if (null == pkg) {
            pkg = context.getPackageName();
        }
        intent.setPackage(pkg);

        return intent;
    }

    public static String findRunningServicePackage(Context context, String className) {
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // Scans up to 1000 running services and returns the package of the first one whose class
        // name matches exactly, or null if none matches.
        List<ActivityManager.RunningServiceInfo> runningServiceInfos = activityManager.getRunningServices(1000);
        String result = null;
        for (int i = 0; i < runningServiceInfos.size();i++) {
            if(runningServiceInfos.get(i).service.getClassName().equals(className)) {
                result = runningServiceInfos.get(i).service.getPackageName();
                break;
            }
        }

        return result;
    }

    public static String getAppLabel(Context context, String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            return "";
        }

        try {
            // The cast to String and the lookup both sit inside the try, so an unknown package or
            // any other failure returns the empty string.
            final PackageManager pm = context.getApplicationContext().getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA);
            String label = (String)pm.getApplicationLabel(ai);
            return label;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static Bitmap getAppIcon(Context context, String pkg) {
        if (TextUtils.isEmpty(pkg)) {
            return null;
        }

        try {
            // Renders the app's icon drawable into a bitmap. An empty name, an unknown package or
            // a drawable without a size gives null.
            final PackageManager pm = context.getApplicationContext().getPackageManager();
            Bitmap result = CCPushUtils.drawableToBitmap(pm.getApplicationIcon(pkg));
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Bitmap drawableToBitmap(final Drawable drawable) {
        Bitmap result = null;
        try {
            // Drawables with no intrinsic size report -1, such as a plain color drawable, and
            // cannot size a bitmap, so they yield null.
            if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
                return null;
            }

            // Non-opaque drawables get ARGB_8888 so transparency is kept. Opaque ones use RGB_565,
            // which uses 2 bytes per pixel instead of 4.
            result = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                    drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                            : Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(result);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawable.draw(canvas);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String getLauncherActivity(Context context, String pkg) {
        try {
            PackageManager pm = context.getPackageManager();
            // Returns the class name of the first launcher activity of pkg. An unknown package, or
            // one with no launcher activity (next() throws on the empty list), ends in the catch
            // and returns the empty string.
            PackageInfo pi = context.getPackageManager().getPackageInfo(pkg, 0);
            Intent launchI = new Intent(Intent.ACTION_MAIN, null);
            launchI.addCategory(Intent.CATEGORY_LAUNCHER);
            launchI.setPackage(pi.packageName);
            List<ResolveInfo> appList = pm.queryIntentActivities(launchI, 0);
            Iterator<ResolveInfo> iter = appList.iterator();
            ResolveInfo ri = iter.next();

            if (ri == null) {
                return "";
            }
            return ri.activityInfo.name;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static boolean isValidAppName(String appName) {
        // Valid names are at most 40 UTF-8 bytes of ASCII letters, digits, underscore and the two
        // CJK ranges in the pattern. Each CJK character takes 3 bytes, so 13 of them (39 bytes)
        // pass and 14 (42 bytes) fail; a space or hyphen fails the pattern.
        boolean result = false;
        if (!TextUtils.isEmpty(appName)) {
            int len = 0;
            try {
                len = appName.getBytes("UTF-8").length;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (len <= 40) {
                String regex = "^[a-zA-Z_0-9\\u4E00-\\u9FA5\\uF900-\\uFA2D]+$";
                Pattern pattern = Pattern.compile(regex);
                result = pattern.matcher(appName).matches();
            }
        }
        return result;
    }

    public static boolean isValidKey(String key) {
        // Same character rule with a 32-byte limit: 10 CJK characters (30 bytes) pass, 11 (33
        // bytes) fail, and 32 ASCII letters pass.
        boolean result = false;
        if (!TextUtils.isEmpty(key)) {
            int len = 0;
            try {
                len = key.getBytes("UTF-8").length;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (len <= 32) {
                String regex = "^[a-zA-Z_0-9\\u4E00-\\u9FA5\\uF900-\\uFA2D]+$";
                Pattern pattern = Pattern.compile(regex);
                result = pattern.matcher(key).matches();
            }
        }
        return result;
    }

    public static boolean isValidContentSize(String content) {
        // Counts UTF-8 bytes, not characters: 512 ASCII characters pass, but 171 CJK characters
        // (513 bytes) fail.
        int len = 0;
        try {
            len = content.getBytes("UTF-8").length;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return len <= 512; // 512 Bytes
    }

    public static boolean isValidPushParams(long expire, String content, String imageUrl) {
        // True only when expire, in epoch milliseconds, is later than now, imageUrl is non-empty,
        // and both content and imageUrl are at most 100 UTF-8 bytes. Any exception, such as a null
        // content, gives false.
        boolean result = false;
        try {
            long cm = new Date().getTime();
            if (expire > cm && !TextUtils.isEmpty(imageUrl)) {
                int contentLen = 0;
                int imageUrlLen = 0;
                try {
                    contentLen = content.getBytes("utf-8").length;
                } catch(UnsupportedEncodingException e){
                    contentLen = content.length();
                    e.printStackTrace();
                }
                try {
                    imageUrlLen = imageUrl.getBytes("utf-8").length;
                } catch(UnsupportedEncodingException e){
                    imageUrlLen = imageUrl.length();
                    e.printStackTrace();
                }

                if (contentLen <= 100 && imageUrlLen <= 100) {
                    result = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * 停止旧的推送服务
     */
    public static boolean stopOldPushService(Context context) {
        // Looks for a running service with the older class name and, if found, stops it through an
        // implicit intent carrying the action below. Returns true whenever the scan itself does
        // not throw, whether or not such a service was found.
        boolean result = false;
        try {
            String oldService = "com.valnetec.push.service.CCPushService";
            ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> serviceList = am.getRunningServices(Integer.MAX_VALUE);
            for(int i=0; i<serviceList.size(); i++) {
                ActivityManager.RunningServiceInfo info = serviceList.get(i);
                if(info.service.getClassName().equals(oldService)) {
                    context.stopService(new Intent("coco.push.service"));
                    PushLogger.logDebug("CCCommMethod.stopOldPushService() old push is running");
                    break;
                }
            }
            result = true;
        } catch(Exception e){
        }
        PushLogger.logDebug("CCCommMethod.stopOldPushService() stopService ret="+result);
        return result;
    }

    /**
     * Serializes one outgoing request for the given id, and msg must be the model type each case
     * casts to. A wrong type throws inside the try, and the partly filled JSON (possibly "{}") is
     * returned; unknown ids give "{}".
     */
    public static String buildRequestJson(int msgId, Object msg) {
        JSONObject jo = new JSONObject();
        try {
            switch (msgId) {
                case 1001:
                    DeviceInfo deviceInfo = (DeviceInfo)msg;
                    jo.put("ckid", deviceInfo.getCkid());
                    jo.put("dvid", deviceInfo.getDvid());
                    jo.put("ver", deviceInfo.getVer());
                    break;

                case 1003:
                    PushAppCredentials appRegisterInfo = (PushAppCredentials)msg;
                    jo.put("appid", appRegisterInfo.getAppId());
                    jo.put("pkg", appRegisterInfo.getPkg());
                    jo.put("gamever", appRegisterInfo.getGameVer());
                    jo.put("channel", appRegisterInfo.getChannel());
                    jo.put("action", appRegisterInfo.getAction());
                    break;

                case 1004:
                    TagRequest tagRequest = (TagRequest)msg;
                    jo.put("appid", tagRequest.getAppId());
                    jo.put("cmd", tagRequest.getCmd());
                    jo.put("pkg", tagRequest.getPkg());
                    List<String> tags = tagRequest.getTags();
                    if (null != tags && tags.size() > 0) {
                        JSONArray tagArray = new JSONArray();
                        for (String t : tags) {
                            tagArray.put(t);
                        }
                        jo.put("tags", tagArray);
                    } else {
                        // org.json's put with a null value removes the key, so an empty or null
                        // tag list sends no tags field at all.
                        jo.put("tags", null);
                    }
                    break;

                case 1005:
                    AliasInfo accountAppInfo = (AliasInfo)msg;
                    jo.put("appid", accountAppInfo.getAppId());
                    jo.put("pkg", accountAppInfo.getPkg());
                    String alias = accountAppInfo.getAlias();
                    // A null alias is sent as the empty string, so the alias field is always
                    // present.
                    alias = alias == null ? "" : alias;
                    jo.put("alias", alias);
                    break;

                case 611:
                case 1006:
                    ImSendResult imResend = (ImSendResult)msg;
                    jo.put("ret_code", imResend.getRetCode());
                    jo.put("ret_msg", imResend.getRetMsg());
                    jo.put("appid", imResend.getAppId());
                    jo.put("context", imResend.getContext());
                    JSONObject jm = new JSONObject();
                    jm.put("msgid", imResend.getMsgId());
                    // Only the 611 form marks the inner msg object with type 2; the 1006 form
                    // carries just msgid. handlePackage uses each form for the IM and push acks.
                    if (msgId == 611) {
                        jm.put("type", 2);
                    }
                    jo.put("msg", jm);
                    break;

                case 1007:
                    PushPayload payload = (PushPayload)msg;
                    JSONArray to = payload.getReceivers();
                    // Without receivers nothing is written, and the request body is "{}".
                    if (null != to && to.length() != 0) {
                        jo.put("dvid", payload.getToken());
                        jo.put("context", payload.getMsgId());
                        jo.put("appid", payload.getAppId());
                        jo.put("package", payload.getPackageName());
                        jo.put("platform", payload.getPlatform());
                        jo.put("msg_type", payload.getType().getIndex());
                        jo.put("msg_content", payload.getMsgContent());
                        jo.put("msg_extra", payload.getExtra());
                        jo.put("sender", payload.getSender());
                        jo.put("receiver_type", payload.getAccountType().getIndex());
                        jo.put("receiver_target", to);
                        jo.put("reserve", payload.getExtras().toString());
                    }
                    break;

                case 2002:
                    PushRequest appsInfo = (PushRequest)msg;
                    jo.put("ckid", appsInfo.getCkid());
                    jo.put("dvid", appsInfo.getDvid());
                    jo.put("ver", appsInfo.getSdkVersion());
                    jo.put("osv", appsInfo.getOsVersion());

                    jo.put("dt", appsInfo.getDt());
                    jo.put("dtn", appsInfo.getDtn());
                    jo.put("sr", appsInfo.getResolution());
                    jo.put("cc", appsInfo.getCountry());

                    jo.put("lang", appsInfo.getLanguage());
                    jo.put("mac", appsInfo.getMac());
                    jo.put("imei", appsInfo.getImei());
                    jo.put("imsi", appsInfo.getImsi());

                    jo.put("brand", appsInfo.getBrand());
                    jo.put("sim", appsInfo.getCarrier());
                    jo.put("net", appsInfo.getNetworkType());
                    jo.put("adid", appsInfo.getAdid());
                    jo.put("platform", appsInfo.getPlatform());
                    jo.put("device_model", appsInfo.getDeviceModel());
                    List<PushItem> apps = appsInfo.getAppList();
                    // An empty or null app list drops the applist key, through the same null-put
                    // behaviour as the tags above.
                    if (null != apps && apps.size() > 0) {
                        JSONArray appArray = new JSONArray();
                        for (int i=0; i<apps.size(); i++) {
                            PushItem info = apps.get(i);
                            JSONObject appObj = new JSONObject();
                            appObj.put("appid", info.getAppId());
                            appObj.put("gamever", info.getGameVer());
                            appObj.put("channel", info.getChannel());
                            appObj.put("pkg", info.getPkg());
                            appArray.put(appObj);
                        }
                        jo.put("applist", appArray);
                    } else {
                        jo.put("applist", null);
                    }
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jo.toString();
    }

    public static String buildMessageResponse(int msgId, Object msg) {
        // Builds a body in the same shape parseResponse reads for 1006, with empty context, title
        // and msg and only appid, pkg, msgid and appmsg filled, so it parses back as an app
        // message. Anything other than a PushResponse yields "{}".
        JSONObject jo = new JSONObject();
        try {
            PushResponse msgRes = (PushResponse)msg;
            jo.put("appid", msgRes.getAppId());
            jo.put("pkg", msgRes.getPkg());
            jo.put("context", "");
            JSONObject jm = new JSONObject();
            jm.put("msgid", msgRes.getMsgId());
            JSONObject jc = new JSONObject();
            jc.put("title", "");
            jc.put("msg", "");
            jc.put("appmsg", msgRes.getAppMsg());
            jm.put("content", jc);
            jo.put("msg", jm);
        } catch(Exception e) {
            e.printStackTrace();
        }

        return jo.toString();
    }

    /**
     * Parses a JSON reply into the model for its id. Invalid JSON, an unknown id, or any exception
     * outside the 1001 inner try returns null. A missing ret_code becomes -1 and missing strategy
     * fields become 0.
     */
    public static Object parseResponse(int msgId, String responseText) {
        JSONObject jo;
        JSONObject jm;
        JSONObject jmc;
        int state;
        String text;

        try {
            jo = new JSONObject(responseText);
            switch (msgId) {
                case 1001:
                    InitResponse initResponse = new InitResponse();
                    // The inner try keeps a partly filled InitResponse on errors. A reply with a
                    // readable ret_code but a malformed strategy block still returns with the code
                    // set, so handlePackage can act on it.
                    try {
                        state = jo.has("ret_code") ? jo.getInt("ret_code") : -1;
                        initResponse.setRetCode(state);
                        if (jo.has("ret_msg")) {
                            text = jo.getString("ret_msg");
                        }
                        if (jo.has("strategy")) {
                            JSONObject jHeartbeat = jo.getJSONObject("strategy");
                            initResponse.setInterval(jHeartbeat.has("interval") ? jHeartbeat.getInt("interval") : 0);
                            initResponse.setTimeout(jHeartbeat.has("timeout") ? jHeartbeat.getInt("timeout") : 0);
                            initResponse.setRetrys(jHeartbeat.has("retrys") ? jHeartbeat.getInt("retrys") : 0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return initResponse;

                case 1003:
                    LoginMessage ccbodyRegist = new LoginMessage();
                    state = jo.has("ret_code") ? jo.getInt("ret_code") : -1;
                    if (jo.has("ret_msg")) {
                        text = jo.getString("ret_msg");
                    }
                    ccbodyRegist.setRetCode(state);

                    // Each string field defaults to the empty string when absent, so
                    // handlePackage's "register" comparison and the appid lookups never see null
                    // from here.
                    String appId = jo.has("appid") ? jo.getString("appid") : "";
                    ccbodyRegist.setAppId(appId);

                    String pkg = jo.has("pkg") ? jo.getString("pkg") : "";
                    ccbodyRegist.setPkg(pkg);

                    String action = jo.has("action") ?  jo.getString("action") : "";
                    ccbodyRegist.setAction(action);
                    return ccbodyRegist;

                case 1004:
                    TagMessage ccbodySetTags = new TagMessage();
                    state = jo.has("ret_code") ? jo.getInt("ret_code") : -1;
                    if (jo.has("ret_msg")) {
                        jo.getString("ret_msg");
                    }
                    ccbodySetTags.setRetCode(state);
                    appId = jo.has("appid") ? jo.getString("appid") : "";

                    String cmd = jo.has("cmd") ? jo.getString("cmd") : "";
                    ccbodySetTags.setCmd(cmd);

                    pkg = jo.has("pkg") ? jo.getString("pkg") : "";
                    ccbodySetTags.setPkg(pkg);

                    // Absent or empty succeed_tags and failed_tags both become null lists, so the
                    // model does not separate "no key" from "[]".
                    if (jo.has("succeed_tags")) {
                        JSONArray array = jo.getJSONArray("succeed_tags");
                        if (null == array || array.length() <= 0) {
                            ccbodySetTags.setSucceedTags(null);
                        } else {
                            List<String> temp = new ArrayList<String>();
                            for (int i = 0; i < array.length(); i++) {
                                temp.add(array.getString(i));
                            }
                            ccbodySetTags.setSucceedTags(temp);
                        }
                    } else {
                        ccbodySetTags.setSucceedTags(null);
                    }

                    if (jo.has("failed_tags")) {
                        JSONArray array = jo.getJSONArray("failed_tags");
                        if (null == array || array.length() <= 0) {
                            ccbodySetTags.setFailedTags(null);
                        } else {
                            List<String> temp = new ArrayList<String>();
                            for (int i = 0; i < array.length(); i++) {
                                temp.add(array.getString(i));
                            }
                            ccbodySetTags.setFailedTags(temp);
                        }
                    } else {
                        ccbodySetTags.setFailedTags(null);
                    }
                    return ccbodySetTags;

                case 1005:
                    AccountMessage ccbodySetAccount = new AccountMessage();
                    state = jo.has("ret_code") ? jo.getInt("ret_code") : -1;
                    if (jo.has("ret_msg")) {
                        jo.getString("ret_msg");
                    }
                    ccbodySetAccount.setRetCode(state);

                    appId = jo.has("appid") ? jo.getString("appid") : "";

                    String account = jo.has("alias") ? jo.getString("alias") : "";
                    ccbodySetAccount.setAlias(account);

                    pkg = jo.has("pkg") ? jo.getString("pkg") : "";
                    ccbodySetAccount.setPkg(pkg);
                    return ccbodySetAccount;

                case 1007:
                    ImSendResult ccbodyImSendResult = new ImSendResult();
                    // optInt and optString never throw, so any 1007 reply that is valid JSON
                    // yields a result, with 0 and the empty string for missing fields.
                    ccbodyImSendResult.setRetCode(jo.optInt("ret_code"));
                    ccbodyImSendResult.setRetMsg(jo.optString("ret_msg"));
                    ccbodyImSendResult.setAppId(jo.optString("appid"));
                    ccbodyImSendResult.setContext(jo.optString("context"));
                    ccbodyImSendResult.setMsgId(jo.optString("msgid"));
                    return ccbodyImSendResult;

                case 2002:
                    AckResponse info = new AckResponse();
                    // A 2002 reply always yields an empty AckResponse; ret_code and ret_msg are
                    // read only when both are present, and then discarded.
                    if (jo.has("ret_code") && jo.has("ret_msg")) {
                        jo.getInt("ret_code");
                        jo.getString("ret_msg");
                    }
                    return info;

                case 1002:
                    HeartBeatResponse ccbodyHeartbeat = new HeartBeatResponse();
                    state = jo.has("ret_code") ? jo.getInt("ret_code") : - 1;
                    if (jo.has("ret_msg")) {
                        jo.getString("ret_msg");
                    }
                    if (jo.has("strategy")) {
                        JSONObject jHeartbeat = jo.getJSONObject("strategy");
                        ccbodyHeartbeat.setInterval(jHeartbeat.has("interval") ? jHeartbeat.getInt("interval") : 0);
                        ccbodyHeartbeat.setTimeout(jHeartbeat.has("timeout") ? jHeartbeat.getInt("timeout") : 0);
                        ccbodyHeartbeat.setRetrys(jHeartbeat.has("retrys") ? jHeartbeat.getInt("retrys") : 0);
                    }
                    return ccbodyHeartbeat;

                case 611:
                case 1006:
                    // The ids, pkg and context come from the top level, while msgid and the
                    // content live in the nested msg object. Without msg, a PushResponse with
                    // empty text fields is returned.
                    String msgAppId = jo.optString("appid", "");
                    String context = jo.optString("context", "");
                    pkg = jo.optString("pkg", "");
                    String messageId = "";
                    PushResponse response = new PushResponse();

                    jm = jo.optJSONObject("msg");
                    if (jm != null) {
                        messageId = jm.optString("msgid", "");
                        PushLogger.logRelease("CCPackageMethod parse msgId : " + messageId);
                        jmc = jm.optJSONObject("content");
                        if (jmc != null) {
                            JSONObject jim = jmc.optJSONObject("im");
                            // A non-empty content.im object turns the message into an ImMessage
                            // and skips all options parsing, so IM messages never carry alert or
                            // click settings.
                            if (jim != null && jim.length() > 0) {
                                ImMessage imMessage = new ImMessage();
                                imMessage.setAppId(msgAppId);
                                imMessage.setPkg(pkg);
                                imMessage.setContext(context);
                                imMessage.setMsgId(messageId);
                                imMessage.setSession(parseImMessage(jim));
                                return imMessage;
                            } else {
                                response.setTitle(jmc.optString("title", ""));
                                response.setMsg(jmc.optString("msg", ""));
                                response.setAppMsg(jmc.optString("appmsg", ""));
                            }
                        }
                    }
                    response.setAppId(msgAppId);
                    response.setPkg(pkg);
                    response.setContext(context);
                    response.setMsgId(messageId);
                    // Defaults applied before options: no custom alert, and the notification can
                    // be deleted. Options below may change both.
                    response.setCustomAlert(false);
                    response.setAlertDelete(true);

                    String pushOptions = jo.optString("options", "");
                    if (!TextUtils.isEmpty(pushOptions)) {
                        JSONObject jOptions = null;
                        try {
                            // options arrives as a string holding JSON, not as a nested object.
                            // Text that does not parse leaves all the defaults in place.
                            jOptions = new JSONObject(pushOptions);
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                        if (jOptions != null) {
                            JSONObject debugObj = jOptions.optJSONObject("debug");
                            // Any debug object ends parsing here, so icon, click, alert and params
                            // are not read for it; the flag is true only when its value is
                            // "silent".
                            if (null != debugObj) {
                                boolean isFlag = TextUtils.equals("silent", debugObj.optString("flag"));
                                response.setDebug(isFlag);
                                return response;
                            }
                            String iconUrl = jOptions.optString("icon", "");
                            if (!TextUtils.isEmpty(iconUrl)) {
                                response.setIconUrl(iconUrl);
                            }

                            JSONObject clickObj = jOptions.optJSONObject("on_click");
                            if (clickObj != null) {
                                String openApp = clickObj.optString("open_app");
                                if (!TextUtils.isEmpty(openApp)) {
                                    response.setDeeplink(openApp);
                                }

                                JSONObject openUrl = clickObj.optJSONObject("open_url");
                                if (openUrl != null) {
                                    String url = openUrl.optString("url");
                                    response.setUrl(url);

                                    String confirm = openUrl.optString("confirm");
                                    // Only the exact value "yes" asks for a confirmation before
                                    // the URL opens; anything else, including absence, means no
                                    // confirmation.
                                    response.setOpenUrlConfirm(TextUtils.equals("yes", confirm));
                                }
                            }

                            JSONObject alertObj = jOptions.optJSONObject("alert");
                            if (alertObj != null) {
                                // A present alert object turns on the custom alert. Sound and
                                // vibrate become true only for "yes" and false for any other
                                // non-empty value; an empty value leaves them at their defaults.
                                response.setCustomAlert(true);
                                String sound = alertObj.optString("sound");
                                if (!TextUtils.isEmpty(sound)) {
                                    response.setAlertSound(TextUtils.equals("yes", sound));
                                }

                                String vibrate = alertObj.optString("vibrate");
                                if (!TextUtils.isEmpty(vibrate)) {
                                    response.setVibrate(TextUtils.equals("yes", vibrate));
                                }

                                String deleteable = alertObj.optString("delete");
                                if (!TextUtils.isEmpty(deleteable)) {
                                    // Deletion stays allowed unless the value is exactly "no"; any
                                    // other non-empty value keeps it true.
                                    response.setAlertDelete(!TextUtils.equals("no", deleteable));
                                }
                            }

                            JSONObject paramObj = jOptions.optJSONObject("params");
                            response.setPayload(paramObj);
                        }
                    }
                    return response;

                default:
                    return null;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private static CCPushUtils parseImMessage(JSONObject jsonObject) {
        // Only msg_content and sender are kept, as sessionId and sender on a new instance. A null
        // or empty object yields null.
        if (null == jsonObject || jsonObject.length() == 0) {
            return null;
        }

        CCPushUtils result = new CCPushUtils();

        MessageType.fromValue(jsonObject.optInt("msg_type", 1));

        result.setSessionId(jsonObject.optString("msg_content", ""));

        jsonObject.optString("msg_extra", "");

        result.setSender(jsonObject.optString("sender", ""));
        ReceiverType.fromValue(jsonObject.optInt("receiver_type", 2));
        JSONArray to = jsonObject.optJSONArray("receiver_target");
        if (null != to && to.length() > 0) {
            List<String> targets = new ArrayList<String>();
            for (int i = 0; i < to.length(); i++) {
                targets.add(to.optString(i));
            }
        }

        String reserve = jsonObject.optString("reserve", "");
        if (!TextUtils.isEmpty(reserve)) {
            try {
                new JSONObject(reserve);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static DeviceInfo buildDeviceInfo(Context context) {
        // ckid comes from getDeviceIdentifier's fallback chain and dvid from the unique-id
        // provider; buildRequestJson sends this object for id 1001 with the fixed version string.
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setCkid(CCPushUtils.getDeviceIdentifier(context));
        deviceInfo.setDvid(CCPushUtils.getUniqueId(context));
        deviceInfo.setVer("1.2.1");
        return deviceInfo;
    }

    public static TagRequest buildTagRequest(Context context) {
        // Fills only appid and pkg; callers add cmd and tags before buildRequestJson serializes it
        // for 1004.
        TagRequest tagInfo = new TagRequest();
        tagInfo.setAppId(CCPushUtils.getAppId(context));
        tagInfo.setPkg(CCPushUtils.getPackageName(context));
        return tagInfo;
    }

    public static AliasInfo buildAliasInfo(Context context) {
        // Fills only appid and pkg; the alias is set by the caller, and buildRequestJson turns a
        // null alias into the empty string.
        AliasInfo accountAppInfo = new AliasInfo();
        accountAppInfo.setAppId(CCPushUtils.getAppId(context));
        accountAppInfo.setPkg(CCPushUtils.getPackageName(context));
        return accountAppInfo;
    }

    public static PushAppCredentials buildAppRegisterInfo(Context context) {
        // Fills appid, pkg, version name and channel from this app's stored config and package
        // info; the action field that buildRequestJson sends for 1003 is left to the caller.
        PushAppCredentials appRegisterInfo = new PushAppCredentials();
        appRegisterInfo.setAppId(CCPushUtils.getAppId(context));
        appRegisterInfo.setPkg(CCPushUtils.getPackageName(context));
        appRegisterInfo.setGameVer(CCPushUtils.getVersionName(context));
        appRegisterInfo.setChannel(CCPushUtils.getChannel(context));
        return appRegisterInfo;
    }

    /**
     * SharedPreferences
     */
    public static SharedPreferences getConfigPrefs(Context context) {
        // A single private preferences file shared by saveAppConfig, getStoredAppId and
        // getChannel.
        return context.getSharedPreferences("CCPushConfig", Context.MODE_PRIVATE);
    }

    public static void saveAppConfig(Context context, String appId, String channel) {
        SharedPreferences pref = CCPushUtils.getConfigPrefs(context);
        SharedPreferences.Editor editor = pref.edit();
        // commit() writes synchronously, so getAppId and getChannel see the new values as soon as
        // this returns.
        editor.putString("appId", appId);
        editor.putString("channel", channel);
        editor.commit();
    }

    public static String getStoredAppId(Context context) {
        SharedPreferences pref = CCPushUtils.getConfigPrefs(context);
        String appId = pref.getString("appId", "");
        return appId;
    }

    public static void reportNotificationClick(Context context, String msgId, boolean isApp, String openTarget) {
        // Loads the feedback record saved when the message arrived, adds the click target and
        // whether it opened the app, and stores it back. The upload is triggered even when no
        // record was found.
        if (!TextUtils.isEmpty(msgId)) {
            Logger.debug("MJPushFeedback.onClickNotification msgId is : "+msgId);
            // 1. 记录点击事件
            String raw = FeedbackStore.getInstance().loadContent(context, msgId);
            if (!TextUtils.isEmpty(raw)) {
                String data = PushPayload.addGatherInfo(raw, isApp, openTarget);
                FeedbackStore.getInstance().updateContent(context, msgId, data);
            } else {
                Logger.warn("MJPushFeedback.onClickNotification msgId is recorded but not insert success");
            }

            // 2. 触发上传数据
            EventUploader.uploadFeedback(context);
        } else {
            Logger.warn("MJPushFeedback.onClickNotification msgId is empty");
        }
    }


    /**
     * Posts the zlib-compressed UTF-8 body with up to two attempts, and success means HTTP 200 or
     * 212. A non-200 status counts a failure without waiting; an exception counts one and waits 4
     * s before retrying. After the second failure an exception sets 1004 for an unknown host or
     * 1001 for a timeout. Example: timeout, then status 500 → loop ends with the status not done.
     */
    public static PushStatus postWithZip(String url, String data, String signature) {
        //构造http请求
        PushStatus status = new PushStatus();
        int failedCount = 0;
        int totalSendTimes = 2;
        HttpClient httpClient = null;
        do {
            try {
                httpClient = createHttpClient();
                HttpPost httpPost = new HttpPost(url);
                //添加data
                if (data != null && data.length() > 0) {
                    byte[] compressedBytes = deflateBytes(data.getBytes("UTF-8"));
                    ByteArrayEntity byteEntity = new ByteArrayEntity(compressedBytes);
                    // add data
                    httpPost.setEntity(byteEntity);
                }
                //传输签名
                if (signature.length() > 0) {
                    httpPost.addHeader("MJANALYTICS_SIGNATURE", signature);
                }
                //发送请求
                HttpResponse response = httpClient.execute(httpPost);
                int status_code = response.getStatusLine().getStatusCode();
                if (status_code == 200 || status_code == 212) {
                    //成功
                    String string = EntityUtils.toString(response.getEntity(), "UTF-8");
                    status.markDone(true);
                    return status;
                } else {
                    failedCount++;
                    httpClient.getConnectionManager().shutdown();
                }
            } catch (Exception e) {
                // continue in a do-while jumps to the loop condition, so the retry happens only
                // while failedCount is still below 2. The finally block shuts the client down
                // after every attempt, including the one that returns.
                failedCount++;
                if (failedCount < totalSendTimes) {
                    try {
                        Thread.sleep(4000);
                        continue;
                    } catch (InterruptedException ex) {
                    }
                } else {
                    if (e instanceof UnknownHostException) {
                        status.setStatusCode(1004);
                    } else if (e instanceof SocketTimeoutException) {
                        status.setStatusCode(1001);
                    } else if (e instanceof org.apache.http.conn.ConnectTimeoutException) {
                        status.setStatusCode(1001);
                    }
                    e.printStackTrace();
                    return status;
                }
            } finally {
                try {
                    if (httpClient != null) httpClient.getConnectionManager().shutdown();
                } catch (Exception ignore) {
                }
            }
        } while (failedCount < totalSendTimes);
        return status;
    }

    public static byte[] deflateBytes(byte[] bin) {
        Deflater deflater = new Deflater();
        deflater.reset();
        // If compression throws, bin is never reassigned, so the original uncompressed bytes are
        // returned.
        deflater.setInput(bin);
        deflater.finish();
        ByteArrayOutputStream bos = new ByteArrayOutputStream(bin.length);
        try {
            byte[] buf = new byte[1024];
            while (!deflater.finished()) {
                int count = deflater.deflate(buf);
                bos.write(buf, 0, count);
            }
            bin = bos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        deflater.end();
        return bin;
    }

    /**
     * Same two-attempt loop and status mapping as postWithZip, but the body is sent as plain UTF-8
     * text and the pause before a retry is 2 s.
     */
    public static PushStatus postJson(String url, String data, String signature) {
        //构造http请求
        PushStatus status = new PushStatus();
        int failedCount = 0;
        int totalSendTimes = 2;
        HttpClient httpClient = null;
        do {
            try {
                httpClient = createHttpClient();
                HttpPost httpPost = new HttpPost(url);
                // add data
                if (data != null && data.length() > 0) {
                    httpPost.setEntity(new StringEntity(data, "UTF-8"));
                }
                //传输签名
                if (signature.length() > 0) {
                    httpPost.addHeader("MJANALYTICS_SIGNATURE", signature);
                }
                //发送请求
                HttpResponse response = httpClient.execute(httpPost);
                int status_code = response.getStatusLine().getStatusCode();
                if (status_code == 200 || status_code == 212) {
                    //成功
                    String string = EntityUtils.toString(response.getEntity(), "UTF-8");
                    status.markDone(true);
                    return status;
                } else {
                    failedCount++;
                    httpClient.getConnectionManager().shutdown();
                }
            } catch (Exception e) {
                failedCount++;
                if (failedCount < totalSendTimes) {
                    try {
                        Thread.sleep(2000);
                        continue;
                    } catch (InterruptedException ex) {
                    }
                } else {
                    if (e instanceof UnknownHostException) {
                        status.setStatusCode(1004);
                    } else if (e instanceof SocketTimeoutException) {
                        status.setStatusCode(1001);
                    } else if (e instanceof org.apache.http.conn.ConnectTimeoutException) {
                        status.setStatusCode(1001);
                    }
                    e.printStackTrace();
                    return status;
                }
            } finally {
                try {
                    if (httpClient != null) httpClient.getConnectionManager().shutdown();
                } catch (Exception ignore) {
                }
            }
        } while (failedCount < totalSendTimes);
        return status;
    }

    /**
     * Each attempt gets a fresh client with 30-second connect and read timeouts and TCP_NODELAY
     * on; callers shut down its connection manager when done.
     */
    private static HttpClient createHttpClient() {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setSoTimeout(params, 1000 * 30);
        HttpConnectionParams.setConnectionTimeout(params,
                1000 * 30);
        HttpConnectionParams.setTcpNoDelay(params, true);
        return new DefaultHttpClient(params);
    }

    public static String mapToJsonString(Map<String, Object> properties){
        // Null or empty maps give "{}". Values are stored as they are, and a key whose value
        // JSONObject rejects is printed and skipped.
        if(properties==null||properties.size()==0){
            return "{}";
        }
        JSONObject json= new JSONObject();
        Iterator<String> iter = properties.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            try {
                json.put(key, properties.get(key));
            }
            catch(JSONException e){
                e.printStackTrace();
            }
        }
        return json.toString();
    }

    public static boolean isNetworkAvailable(Context context){
        ConnectivityManager conn= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // False when there is no active network or the active one reports it is not available.
        NetworkInfo info = conn.getActiveNetworkInfo();
        if(info != null && info.isAvailable())return true;
        else return false;
    }

    public static void closePush() {
        // Order matters: the socket is dropped first, then the service's disconnect state and the
        // alarm are reset, and only then is the database helper released.
        PushManager.disconnect();
        resetConnectionState();
        PushDbHelper.release();
    }

    public static void sendHeartbeat() {
        String netType = NetworkStateManager.getInstance().getNetworkType();
        // Posts heartbeat task 8 to EventBus unless the network state manager reports "none".
        if (netType != "none") {
            EventBus.post(new MessageTask(8));
        }
    }

    public static void restartPush() {
        // Same teardown as closePush but keeps the database, and schedules alarm 1 so the
        // connection is set up again through the timer.
        PushManager.disconnect();
        resetConnectionState();
        setTaskAlarm(1);
    }


    private static void resetConnectionState() {
        // Marks the socket as disconnected in the service and cancels the pending alarm, so no
        // stale timer fires after a disconnect.
        CCPushService.onSocketDisconnect();
        TimerManager.getInstance(CCPushService.appContext).cancelAlarm();
    }

    public static void setTaskAlarm(int timerCode){
        // All scheduling in this class goes through this single TimerManager instance; the code
        // picks which task runs when the alarm fires.
        TimerManager.getInstance(CCPushService.appContext).setTaskAlarm(timerCode);
    }

    public static void sendAppRegister(Context context) {
        PushLogger.logDebug("send app register request.");
        String netType = NetworkStateManager.getInstance().getNetworkType();
        // Registration needs a network, a live socket and a finished init. If any is missing it
        // only schedules alarm 3, so the call is retried later instead of failing.
        if (netType == "none" ||
                CCExecute.connected == false ||
                CCExecute.initDone == false) {
            setTaskAlarm(3);
            return;
        }

        PushAppCredentials info = CacheManager.readOneAppRegisterTask(context);
        // Only a task whose action is "register" is sent. Any other pending entry, like an empty
        // list, ends the chain, marks the service ready and flushes the cached packages.
        if (null != info && TextUtils.equals("register", info.getAction())) {
            PushPackage pack = new PushPackage(1003, CCPushUtils.buildRequestJson(1003, info));
            EventBus.post(new MessageTask(7, 0, 0, pack));
        } else {
            //全部注册完后连接可用，进行离线消息补发
            CCExecute.ready = true;
            CCPushService.sendNextCachePackage();
        }
    }

}
