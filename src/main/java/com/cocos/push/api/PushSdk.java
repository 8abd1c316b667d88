package com.cocos.push.api;

import android.content.Context;

import java.util.List;

public interface PushSdk {

    void setPushEnabled(Context context, boolean enabled);//设置SDK是否生效

    void bindAccount(Context context, String appId, String appKey, boolean enabled);//绑定账户

    void start(Context context);//启动SDK服务

    void stop(Context context);//终止SDK服务

    void addTags(Context context, List<String> tags);//添加用户标签

    void removeTags(Context context, List<String> tags);//删除用户标签

    void setAlias(Context context, String alias);//设用户别名

    void reset(Context context);//重置SDK，清空数据

    int scheduleNotify(Context context, boolean isLocalTimer, long nDelaySec, String msgTitle, String msgText, String msgParam);//推送定时消息

    int showNotification(Context context, long nDelaySec, String msgTitle, String msgText, String msgParam);//调起消息

    int getStatus(Context context);//获取SDK状态

    int scheduleTimer(Context context, int nSrcH, int nSrcM, int nDstH, int nDstM);//定时任务

    int getVersionCode(Context context);//获取SDK版本号

    int reportEvent(Context context, String strOpenId, String strCategory, String strAction, String strLabel);//推送上报
}
