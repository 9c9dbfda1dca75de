/*
 * Turns JPush callbacks into named events on JPushPlugin's channel: registration, notification
 * arrival and opening, and custom messages each become a map of fields. Opening a notification
 * also brings the app's launch activity to the front before the event is sent. JPushPlugin drops
 * these events when it has no channel.
 */
package com.lanlevio.capacitor.third.party.sdk.jpush;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

/**
 * JPush 的消息接收器（在清单中声明）：注册、通知到达/点击与自定义消息交给 JPushPlugin 的通道；
 * 点击通知时先打开应用。
 */
public class JPushEventReceiver extends JPushMessageReceiver {

    @Override
    public void onRegister(Context context, String registrationId) {
        Map<String, Object> map = new HashMap<>();
        // Same key as the getRegistrationID answer, so JS reads both the same way.
        map.put("registrationID", registrationId);
        JPushPlugin.getInstance().sendEvent("onRegister", map);
    }

    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
        JPushPlugin.getInstance().sendEvent("onReceiveNotification", notification(message));
    }

    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The receiver's context is not an activity, and Android requires NEW_TASK to start an
        // activity from such a context.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launch);
        JPushPlugin.getInstance().sendEvent("onOpenNotification", notification(message));
    }

    @Override
    public void onMessage(Context context, CustomMessage message) {
        Map<String, Object> map = new HashMap<>();
        map.put("messageId", message.messageId);
        map.put("title", message.title);
        map.put("message", message.message);
        // The custom message's extras travel under the same "extras" key that notification events
        // use.
        map.put("extras", message.extra);
        JPushPlugin.getInstance().sendEvent("onReceiveMessage", map);
    }

    private static Map<String, Object> notification(NotificationMessage message) {
        Map<String, Object> map = new HashMap<>();
        map.put("msgId", message.msgId);
        map.put("notificationId", message.notificationId);
        map.put("title", message.notificationTitle);
        // The notification body is sent as "alert".
        map.put("alert", message.notificationContent);
        map.put("extras", message.notificationExtras);
        return map;
    }
}
