/*
 * Handles the push library's broadcasts inside the host app: update and timer signals, periodic or
 * boot-time checks that start the push service, showing a notification, and handling that
 * notification's tap. The SHOW branch builds a notification whose tap broadcasts the CANCEL action
 * to this app's package. It carries the message's extras under the same keys the CANCEL branch
 * reads. The CANCEL branch dismisses the notification and forwards those extras with
 * CCPushService.CMD_CLICK to the push service. All data travels in intent extras; the class keeps
 * no fields.
 */
package com.cocos.push.client;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.cocos.push.service.CCPushService;
import com.cocos.push.service.CCPushUtils;
import com.cocos.push.service.TimerHandler;
import com.cocos.push.service.cache2.CacheManager;
import com.cocos.push.service.cache2.Logger;

import java.lang.reflect.Field;

public class CCPushClientReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Action for the service intents this method builds itself; the AUTOCHECK path uses
        // CCPushUtils.buildServiceIntent instead.
        String serviceAction = "cocos.push.service";

        if ("com.cocos.push.service.action.UPDATE".equals(intent.getAction())) {

            // 当前app的sdk版本已经是最新
            boolean isSdkVersionNew = intent.getBooleanExtra(
                    "is_push_version_new", false);
            // A true flag restarts the service: stop first, then start with the package pinned to
            // this app so the start resolves only inside it.
            if (isSdkVersionNew) {
                Logger.logInfo("Current app sdk version is new. restart srvice. "
                        + context.getPackageName());

                // 重启服务
                Intent stopServiceIntent = new Intent(serviceAction);
                context.stopService(stopServiceIntent);
                Intent startServiceItent = new Intent(serviceAction);
                startServiceItent.setPackage(context.getPackageName());
                context.startService(startServiceItent);
            } else {
                // Otherwise the broadcast may carry a timer code, with -1 meaning absent. Any
                // other value goes to the shared TimerHandler as the what of an empty message;
                // e.g. timerCode 3 becomes sendEmptyMessage(3).
                int nTimerCode = intent.getIntExtra("timerCode", -1);
                if (nTimerCode != -1) {
                    TimerHandler.getInstance().sendEmptyMessage(nTimerCode);
                }
            }
        } else if ("com.cocos.push.service.action.AUTOCHECK".equals(intent.getAction())
                || Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // The service is started only when findRunningServicePackage returns null; if any
            // package already runs CCPushService, nothing is started.
            String pkgName = CCPushUtils.findRunningServicePackage(context,
                    "com.cocos.push.service.CCPushService");
            if (pkgName == null) {
                Intent startServiceItent = CCPushUtils.buildServiceIntent(context);
                context.startService(startServiceItent);
            }
        } else if ("com.cocos.push.service.action.notification.CANCEL".equals(intent.getAction())) {
            try {
                // -1 means no id. The SHOW branch's ids lie in 0..Integer.MAX_VALUE-1, so a real
                // id never equals it, and a missing id clears all of the app's notifications.
                int notificationId = -1;
                if (intent.hasExtra("notificationId")) {
                    notificationId = intent.getIntExtra(
                            "notificationId", -1);
                }

                NotificationManager nm = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationId != -1) {
                    nm.cancel(notificationId);
                } else {
                    nm.cancelAll();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 将消息转发给后台服务
            Intent serviceIntent = new Intent();
            serviceIntent.setAction(serviceAction);
            // The click goes to whichever package runs CCPushService, falling back to this app's
            // own package when none is found.
            String pkgName = CCPushUtils.findRunningServicePackage(context,
                    "com.cocos.push.service.CCPushService");
            if (pkgName == null) {
                pkgName = context.getPackageName();
            }
            serviceIntent.setPackage(pkgName);
            // Extras are copied only when present, so absent keys stay absent in the forwarded
            // intent. These keys match the ones the SHOW branch puts on its click intent.
            if (intent.hasExtra("notifyOnClickOpenUrl")) {
                serviceIntent.putExtra("notifyOnClickOpenUrl",
                        intent.getStringExtra("notifyOnClickOpenUrl"));
            }
            if (intent.hasExtra("notifyOnClickConfirm")) {
                serviceIntent.putExtra("notifyOnClickConfirm",
                        intent.getBooleanExtra("notifyOnClickConfirm", false));
            }
            if (intent.hasExtra("package")) {
                serviceIntent.putExtra("package",
                        intent.getStringExtra("package"));
            }
            if (intent.hasExtra("appId")) {
                serviceIntent.putExtra("appId",
                        intent.getStringExtra("appId"));
            }
            if (intent.hasExtra("msgId")) {
                serviceIntent.putExtra("msgId",
                        intent.getStringExtra("msgId"));
            }
            if (intent.hasExtra("customParam")) {
                serviceIntent.putExtra("customParam",
                        intent.getStringExtra("customParam"));
            }
            if (intent.hasExtra("notificationId")) {
                serviceIntent.putExtra("notificationId",
                        intent.getIntExtra("notificationId", 0));
            }

            // The command is always CMD_CLICK here; any command extra on the incoming intent is
            // not copied.
            serviceIntent.putExtra("command", CCPushService.CMD_CLICK);
            if (intent.hasExtra("params")) {
                serviceIntent.putExtra("params",
                        intent.getStringExtra("params"));
            }
            if (intent.hasExtra("open_app")) {
                serviceIntent.putExtra("open_app",
                        intent.getStringExtra("open_app"));
            }

            context.startService(serviceIntent);

        } else if ("com.cocos.push.service.action.notification.SHOW"
                .equals(intent.getAction())) {

            // Input keys use the notify_ naming, while the click intent built below uses the names
            // the CANCEL branch expects; both sides must change together.
            String notifyTitle = intent
                    .getStringExtra("notify_title");

            String notifyText = intent
                    .getStringExtra("notify_text");

            String notifyPackage = intent
                    .getStringExtra("package");

            String notifyAppid = null;

            String notifyMsgid = null;

            String notifyOnClickOpenUrl = intent
                    .getStringExtra("notify_on_click_open_url");
            // Click confirmation and the sound, vibrate and delete flags default to true when
            // absent; custom alert defaults to false, which selects DEFAULT_ALL below.
            boolean notifyOnClickConfirm = intent.getBooleanExtra(
                    "notify_on_click_confirm", true);

            boolean notifyIsCustomAlert = intent.getBooleanExtra(
                    "notify_custom_alert", false);

            boolean notifyIsAlertSound = intent.getBooleanExtra(
                    "notify_alert_sound", true);

            boolean notifyIsALertVibrate = intent.getBooleanExtra(
                    "notify_alert_vibrate", true);

            boolean notifyIsALertDelete = intent.getBooleanExtra(
                    "notify_alert_delete", true);

            boolean notifyIsLocalTimer = intent.getBooleanExtra(
                    "is_local_timer", false);
            String notifyCustomParam = null;
            // A local timer carries only its custom param, and a server message only app and
            // message ids, so one or the other stays null on the click intent.
            if (notifyIsLocalTimer) {
                notifyCustomParam = intent
                        .getStringExtra("notify_custom_param");
            } else {
                notifyAppid = intent
                        .getStringExtra("notify_Appid");
                notifyMsgid = intent
                        .getStringExtra("notify_Msgid");
            }

            String notifyCustomIconUrl = null;
            if (intent.hasExtra("notifyCustomIconUrl")) {
                notifyCustomIconUrl = intent
                        .getStringExtra("notifyCustomIconUrl");
            }

            ApplicationInfo appInfo = null;
            PackageManager pManager = context.getPackageManager();
            // If the target package is not installed, the method returns without posting anything.
            try {
                appInfo = pManager.getApplicationInfo(notifyPackage,
                        PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e1) {
                e1.printStackTrace();
                return;
            }

            final int nLogoId = appInfo.icon;
            // Math.random() is below 1, so the id lies in 0..Integer.MAX_VALUE-1; e.g. 0.5 gives
            // 1073741823. It is both the notification id and the PendingIntent request code.
            // Distinct request codes keep FLAG_UPDATE_CURRENT from overwriting another
            // notification's pending extras.
            int randomID = (int) (Math.random() * Integer.MAX_VALUE);

            Notification notification = new Notification(nLogoId, notifyTitle,
                    System.currentTimeMillis());

            Intent clickIntent = new Intent("com.cocos.push.service.action.notification.CANCEL");
            clickIntent.setPackage(context.getPackageName());
            if (!notifyIsLocalTimer) {
                // Custom alert ORs in only the enabled defaults and clears the disabled ones; e.g.
                // sound on and vibrate off gives DEFAULT_SOUND with vibrate null.
                if (notifyIsCustomAlert) {
                    if (notifyIsAlertSound) {
                        notification.defaults |= Notification.DEFAULT_SOUND;
                    } else {
                        notification.sound = null;
                    }
                    if (notifyIsALertVibrate) {
                        notification.defaults |= Notification.DEFAULT_VIBRATE;
                    } else {
                        notification.vibrate = null;
                    }
                } else {
                    notification.defaults = Notification.DEFAULT_ALL;
                }
                // Flags are assigned, not ORed, so exactly one of auto-cancel or no-clear is set.
                if (notifyIsALertDelete) {
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                } else {
                    notification.flags = Notification.FLAG_NO_CLEAR;
                }

                // The open-url pair is attached only for server messages with a non-empty url.
                if (!TextUtils.isEmpty(notifyOnClickOpenUrl)) {
                    clickIntent.putExtra(
                            "notifyOnClickOpenUrl",
                            notifyOnClickOpenUrl);
                    clickIntent.putExtra(
                            "notifyOnClickConfirm",
                            notifyOnClickConfirm);
                }
            } else {
                // Local timer notifications ignore the alert and url settings.
                notification.defaults = Notification.DEFAULT_ALL;
                notification.flags = Notification.FLAG_AUTO_CANCEL;
            }

            String notifyParams = intent.getStringExtra(
                    "notify_custom_params");
            String notifyOpenApp = intent.getStringExtra(
                    "notify_open_app");

            clickIntent.putExtra("command", CCPushService.CMD_CLICK);
            clickIntent.putExtra("package", notifyPackage);
            clickIntent.putExtra("appId", notifyAppid);
            clickIntent.putExtra("msgId", notifyMsgid);
            clickIntent.putExtra("customParam",
                    notifyCustomParam);
            clickIntent
                    .putExtra("notificationId", randomID);
            clickIntent.putExtra("params", notifyParams);
            clickIntent.putExtra("open_app", notifyOpenApp);

            // A tap broadcasts clickIntent to this app's package, where the CANCEL branch above
            // handles it.
            PendingIntent contentIntent = PendingIntent.getBroadcast(
                    context, randomID, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification.setLatestEventInfo(context, notifyTitle, notifyText,
                    contentIntent);

            // 获取Notification内的标准android logo的resource id.
            Class<?> nClass;
            Field nField;
            int nId = 0;
            try {
                // Looks up the platform's internal R.id.icon by reflection to address the icon
                // view in the classic layout; on any failure nId stays 0.
                nClass = Class.forName("com.android.internal.R$id");
                nField = nClass.getField("icon");
                nField.setAccessible(true);
                nId = nField.getInt(null);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

            // The cached bitmap for the custom icon url is preferred; otherwise the target app's
            // icon is used.
            Bitmap customIcon = null;
            if (!TextUtils.isEmpty(notifyCustomIconUrl)) {
                customIcon = CacheManager.readIcon(
                        context, notifyCustomIconUrl);
            }

            if (null == customIcon) {
                customIcon = CCPushUtils.getAppIcon(context, notifyPackage);
            }
            try {
                // Any failure while setting the icon or posting is caught and only logged.
                if (notification.contentView != null) {
                    notification.contentView.setImageViewBitmap(nId, customIcon);
                } else {
                    // 新系统上没有 contentView, 图标作为大图标显示
                    notification.largeIcon = customIcon;
                }
                NotificationManager nm = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                nm.notify(randomID, notification);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The bitmap is recycled after notify returns, and recycle errors are swallowed.
                if (null != customIcon) {
                    try {
                        customIcon.recycle();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

}
