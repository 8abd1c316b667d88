package com.cocos;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cocos.push.client.PushClient;
import com.cocos.push.service.cache2.Logger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送客户端库接口
 */
public class CCPush {

    /**
     * 初始化，设置状态为允许推送
     * 
     * @param context
     *            上下文件
     */
    public static void init(Context context) {
        init(context, true);
    }

    /**
     * 初始化
     * 
     * @param context
     *            上下文件
     * @param push_enabled
     *            true - 允许推送， false - 禁止推送
     */
    public static void init(final Context context, final boolean push_enabled) {
        PushClient.setPushEnabled(context, push_enabled);
    }

    /**
     * 给设备打指标签和标注别名
     * 
     * @param context
     *            上下文信息
     * @param tag
     *            tag标签
     * @param alias
     *            别名
     */
    public static void init(final Context context, final String tag, final String alias) {
        init(context, tag, alias, true);
    }

    /**
     * 给设备打指标签和标注别名
     * 
     * @param context
     *            上下文信息
     * @param tag
     *            tag标签
     * @param alias
     *            别名
     * @param enableInBackground
     *            开启后台
     */
    public static void init(final Context context, final String tag, final String alias, boolean enableInBackground) {
        PushClient.bindAccount(context, tag, alias, enableInBackground);
    }

    /**
     * 启动推送，在App全局启动时调用
     */
    public static void startPush(final Context context) {
        PushClient.start(context);
    }

    /**
     * 停止推送，在App全局退出时调用
     */
    public static void stopPush(final Context context) {
        PushClient.stop(context);
    }

    /**
     * 设置推送标签，可以添加多个标签
     */
    public static void setTags(final Context context, final List<String> tags) {
        PushClient.addTags(context, tags);
    }

    /**
     * 删除推送标签，可指标删除多个标签
     */
    public static void delTags(final Context context, final List<String> tags) {
        PushClient.removeTags(context, tags);
    }

    /**
     * 设置推送别名
     * 
     * @param context
     *            the Context
     * @param alias
     *            设置需要推送的别名
     */
    public static void setAccount(final Context context, final String alias) {
        PushClient.setAlias(context, alias);
    }

    /**
     * 删除推送别名
     */
    public static void delAccount(final Context context) {
        PushClient.delAccount(context);
    }

    /**
     * 添加定时本地通知
     * 
     * @param context
     * @param showImmediately
     *            是否会立即显示
     * @param millis
     *            定时显示的毫秒数
     * @param ticker
     * @param title
     * @param text
     * @return
     */
    public static int setLocalTimer(final Context context, final boolean showImmediately, final long millis, final String ticker,
            final String title, final String text) {
        return PushClient.scheduleNotify(context, showImmediately, millis, ticker, title, text);
    }

    /**
     * 取消定时本地通知
     * 
     * @param context
     * @param id
     * @param ticker
     * @param title
     * @param text
     * @return
     */
    public static int cancelLocalTimer(final Context context, final long id, final String ticker, final String title, final String text) {
        return PushClient.cancelLocalTimer(context, id, ticker, title, text);
    }

    /**
     * 取消所有定时本地通知
     * 
     * @param context
     */
    public static int cancelAllLocalTimer(final Context context) {
        return PushClient.cancelAllLocalTimer(context);
    }

    /**
     * 添加定时停止推送时间
     * 
     * @param context
     * @param startHour
     * @param startMin
     * @param endHour
     * @param endMin
     */
    public static int setSilentTime(final Context context, final int startHour, final int startMin, final int endHour, final int endMin) {
        return PushClient.setSilentTime(context, startHour, startMin, endHour, endMin);
    }

    /**
     * 取消停止推送状态
     * 
     * @param context
     */
    public static int delSilentTime(final Context context) {
        return PushClient.delSilentTime(context);
    }

    /**
     * 打开Debug模式
     */
    public static void setDebugMode(boolean debug) {
        Logger.setDebug(debug);
    }

    /**
     * 获取Push版本
     * 
     * @return
     */
    public static String getSDKVersion() {
        return PushClient.getVersion();
    }

    /**
     * 读取Intent中的"params"参数，解析失败时返回空对象
     * 
     * @param intent
     * @return
     */
    public static JSONObject getParams(Intent intent) {
        JSONObject jsonObject = new JSONObject();
        if (intent.hasExtra("params")) {
            Bundle bundle = intent.getExtras();
            String json = bundle.getString("params");
            try {
                jsonObject = new JSONObject(json);
            } catch (JSONException e) {
                return new JSONObject();
            }
        }
        return jsonObject;
    }
    
    /**
     * IM消息发送接口
     * @param context
     *            上下文信息
     * @param receiver
     *            接收者的receiver id
     * @param sessionId
     *            会话的session id
     * @param msgId
     *            本次消息的id
     * @param msgContent
     *            消息内容
     * @return 发送请求的结果码
     */
    public static int sendImMessage(final Context context, 
                                    final String receiver, 
                                    final String sessionId, 
                                    final String msgId,
                                    final String msgContent) {
        return PushClient.sendImMessage(context, receiver, sessionId, msgId, msgContent);
    }
}
