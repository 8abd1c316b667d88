/*
 * Defines the push SDK's operations, each taking an Android Context: turning push on or off,
 * starting and stopping the service, binding accounts, tags and aliases, scheduling and cancelling
 * local timed notifications, silent hours, and sending IM messages. The methods that return int
 * give back a result code whose meaning is left to the implementation.
 */
package com.cocos.push.api;

import android.content.Context;

import java.util.List;

public interface PushSdk {

    void setPushEnabled(Context context, boolean enabled);//设置SDK是否生效

    void bindAccount(Context context, String tag, String alias, boolean enableInBackground);//绑定账户

    void start(Context context);//启动SDK服务

    void stop(Context context);//终止SDK服务

    void addTags(Context context, List<String> tags);//添加用户标签

    void removeTags(Context context, List<String> tags);//删除用户标签

    void setAlias(Context context, String alias);//设用户别名

    void delAccount(Context context);//删除推送别名

    int scheduleNotify(Context context, boolean showImmediately, long millis, String ticker, String title, String text);//推送定时消息

    int cancelLocalTimer(Context context, long id, String ticker, String title, String text);//取消定时本地通知

    int cancelAllLocalTimer(Context context);//取消所有定时本地通知

    int setSilentTime(Context context, int startHour, int startMin, int endHour, int endMin);//添加定时停止推送时间

    int delSilentTime(Context context);//取消停止推送状态

    int sendImMessage(Context context, String receiver, String sessionId, String msgId, String content);//IM消息发送接口
}
