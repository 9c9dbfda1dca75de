/*
 * Bridges JS calls to JPush and carries push events back to JS. preInit must run first: it stores
 * the activity, its application context and the event channel, which the later calls use. init
 * sets debug mode and starts JPush; methodCall then dispatches the remaining calls by name, each
 * answering once with a success map or an error. JPushEventReceiver reaches the same singleton
 * through sendEvent. handleOnDestroy drops the activity and channel but keeps the context, so
 * events sent afterwards are logged and dropped.
 */
package com.lanlevio.capacitor.third.party.sdk.jpush;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.lanlevio.capacitor.third.party.callback.DefaultMethodChannel;
import com.lanlevio.capacitor.third.party.callback.MethodCall;
import com.lanlevio.capacitor.third.party.callback.ThirdResult;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.data.JPushLocalNotification;

/**
 * 极光推送。推送事件由 {@link JPushEventReceiver} 以 "JPushCallBack" 事件发给 JS。
 */
public class JPushPlugin {

    private static final String TAG = "JPushPlugin";
    private static JPushPlugin instance;

    private Context context;
    private Activity activity;
    private DefaultMethodChannel channel;

    private JPushPlugin() {
    }

    /**
     * Lazily created singleton, so the receiver and the plugin bridge see the same channel.
     */
    public static JPushPlugin getInstance() {
        if (instance == null) {
            instance = new JPushPlugin();
        }
        return instance;
    }

    public void preInit(Activity activity, DefaultMethodChannel channel) {
        this.activity = activity;
        // JPush calls use the application context, not the activity, so it outlives the activity.
        this.context = activity.getApplicationContext();
        this.channel = channel;
    }

    public void init(MethodCall call, ThirdResult result) {
        Boolean debug = call.argument("debug");
        // A missing debug argument counts as false instead of unboxing null.
        JPushInterface.setDebugMode(debug != null && debug);
        JPushInterface.init(context);
        result.success(ThirdResult.resultMap(true));
    }

    public void methodCall(MethodCall call, ThirdResult result) {
        // Each handler answers result itself; any other name is answered with notImplemented.
        switch (call.method) {
            case "getRegistrationID":
                getRegistrationID(call, result);
                break;
            case "stopPush":
                stopPush(call, result);
                break;
            case "resumePush":
                resumePush(call, result);
                break;
            case "clearAllNotifications":
                clearAllNotifications(call, result);
                break;
            case "clearNotification":
                clearNotification(call, result);
                break;
            case "sendLocalNotification":
                sendLocalNotification(call, result);
                break;
            case "requestRequiredPermission":
                requestRequiredPermission(call, result);
                break;
            default:
                result.notImplemented();
        }
    }

    /** "" while the device is not registered yet (offline). */
    public void getRegistrationID(MethodCall call, ThirdResult result) {
        Map<String, Object> map = new HashMap<>();
        map.put("registrationID", JPushInterface.getRegistrationID(context));
        result.success(map);
    }

    public void stopPush(MethodCall call, ThirdResult result) {
        JPushInterface.stopPush(context);
        result.success(ThirdResult.resultMap(true));
    }

    public void resumePush(MethodCall call, ThirdResult result) {
        JPushInterface.resumePush(context);
        result.success(ThirdResult.resultMap(true));
    }

    public void clearAllNotifications(MethodCall call, ThirdResult result) {
        JPushInterface.clearAllNotifications(context);
        result.success(ThirdResult.resultMap(true));
    }

    public void clearNotification(MethodCall call, ThirdResult result) {
        // Any JS number is accepted and truncated by intValue, e.g. 7.9 clears notification 7; a
        // missing id is answered with INVALID_ARGUMENT and nothing is cleared.
        Number id = call.argument("id");
        if (id == null) {
            result.error("INVALID_ARGUMENT", "id is empty", null);
            return;
        }
        JPushInterface.clearNotificationById(context, id.intValue());
        result.success(ThirdResult.resultMap(true));
    }

    /** id, title, content, fireTime (epoch ms, default now) and extras from the call. */
    public void sendLocalNotification(MethodCall call, ThirdResult result) {
        Number id = call.argument("id");
        Number fireTime = call.argument("fireTime");
        JSONObject extras = call.argument("extras");
        JPushLocalNotification notification = new JPushLocalNotification();
        notification.setBuilderId(0);
        // Without an id, the current time in ms becomes the id; it is returned below so JS learns
        // it.
        notification.setNotificationId(id == null ? System.currentTimeMillis() : id.longValue());
        notification.setTitle(call.argument("title"));
        notification.setContent(call.argument("content"));
        // Without fireTime, the notification is scheduled for now.
        notification.setBroadcastTime(fireTime == null ? System.currentTimeMillis() : fireTime.longValue());
        if (extras != null) {
            // Extras are handed to JPush as the JSON text of the object.
            notification.setExtras(extras.toString());
        }
        JPushInterface.addLocalNotification(context, notification);
        Map<String, Object> map = ThirdResult.resultMap(true);
        // The answer is the success map plus the id actually used.
        map.put("id", notification.getNotificationId());
        result.success(map);
    }

    /** JCore asks Android for its permissions through the activity. */
    public void requestRequiredPermission(MethodCall call, ThirdResult result) {
        JPushInterface.requestPermission(activity);
        result.success(ThirdResult.resultMap(true));
    }

    public void handleOnDestroy() {
        // The context field is kept; events sent after this are dropped by sendEvent.
        activity = null;
        channel = null;
    }

    /** A push event to JS on "JPushCallBack". */
    void sendEvent(String method, Map<String, Object> arguments) {
        // Null before preInit or after handleOnDestroy; the event is logged by name and lost, not
        // queued.
        if (channel == null) {
            Log.d(TAG, "no channel for " + method);
            return;
        }
        channel.invokeMethod(method, arguments);
    }

}
