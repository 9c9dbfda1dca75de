/*
 * Sends QQ login and share requests and turns QQ's replies into events on the channel. registerApp
 * must come first: it creates the Tencent instance that login and share need, and without it they
 * answer NOT_REGISTERED. Each request keeps a RequestListener, which answers the JS call right
 * after the request is handed over, or with an error if QQ reported one before that. QQ's later
 * reply reaches the same listener through handleOnActivityResult and is sent as onComplete,
 * onError or onCancel, tagged with the action. handleOnDestroy drops the listener and the
 * instance, so registerApp is needed again.
 */
package com.lanlevio.capacitor.third.party.sdk.qq;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanlevio.capacitor.third.party.callback.DefaultMethodChannel;
import com.lanlevio.capacitor.third.party.callback.MethodCall;
import com.lanlevio.capacitor.third.party.callback.ThirdResult;
import com.tencent.connect.share.QQShare;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;
import java.util.Map;

/**
 * QQ 登录与分享。请求交给 QQ；QQ 的回传（Activity 结果）经监听器以 "QQCallBack" 事件
 * （onComplete / onError / onCancel）发给 JS。
 */
public class TencentKitPlugin {

    private static TencentKitPlugin instance;

    private Activity activity;
    private DefaultMethodChannel channel;
    private Tencent tencent;
    /**
     * Only the latest request's listener is kept; a new login or share replaces it, and activity
     * results go to whichever listener is current.
     */
    private RequestListener listener;

    private TencentKitPlugin() {
    }

    public static TencentKitPlugin getInstance() {
        if (instance == null) {
            instance = new TencentKitPlugin();
        }
        return instance;
    }

    public void init(Activity activity, DefaultMethodChannel channel) {
        this.activity = activity;
        this.channel = channel;
    }

    public void registerApp(MethodCall call, ThirdResult result) {
        String appId = call.argument("appId");
        // Null and "" both fail here, before any Tencent instance is made.
        if (TextUtils.isEmpty(appId)) {
            result.error("INVALID_APP_ID", "appId is empty", null);
            return;
        }
        tencent = Tencent.createInstance(appId, activity.getApplicationContext());
        result.success(ThirdResult.resultMap(true));
    }

    public void login(MethodCall call, ThirdResult result) {
        if (tencent == null) {
            notRegistered(result);
            return;
        }
        String scope = call.argument("scope");
        listener = new RequestListener("login", result);
        // An empty or missing scope falls back to "get_simple_userinfo".
        tencent.login(activity, TextUtils.isEmpty(scope) ? "get_simple_userinfo" : scope, listener);
        // If onError already ran inside tencent.login, the call was answered with that error and
        // answerSent does nothing; otherwise the call is answered with success, which means only
        // that the request went out.
        listener.answerSent();
    }

    /**
     * call.method names the kind: shareText (summary), shareImage (imageLocalUrl) or shareWebPage
     * (title, summary, targetUrl).
     */
    public void share(MethodCall call, ThirdResult result) {
        Bundle params = new Bundle();
        // The kind is checked before registration, so an unknown method answers notImplemented
        // even when no app is registered.
        switch (call.method) {
            case "shareText":
            // Text and web page sharing use the default type and the same three fields, so
            // shareText reads title and targetUrl too.
            case "shareWebPage":
                params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
                params.putString(QQShare.SHARE_TO_QQ_TITLE, call.argument("title"));
                params.putString(QQShare.SHARE_TO_QQ_SUMMARY, call.argument("summary"));
                params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, call.argument("targetUrl"));
                break;
            case "shareImage":
                params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_IMAGE);
                params.putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL, call.argument("imageLocalUrl"));
                break;
            default:
                result.notImplemented();
                return;
        }
        if (tencent == null) {
            notRegistered(result);
            return;
        }
        listener = new RequestListener("share", result);
        tencent.shareToQQ(activity, params, listener);
        listener.answerSent();
    }

    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        // Without a pending listener the result is ignored, e.g. after handleOnDestroy.
        if (listener != null) {
            Tencent.onActivityResultData(requestCode, resultCode, data, listener);
        }
    }

    public void handleOnDestroy() {
        listener = null;
        tencent = null;
    }

    private static void notRegistered(ThirdResult result) {
        result.error("NOT_REGISTERED", "QQ app is not registered, call qqRegisterApp first", null);
    }


    /**
     * One request's outcome: sent to JS as an event, and, while the call is not answered yet (QQ
     * missing), answering it too.
     */
    private class RequestListener implements IUiListener {
        private final String action;
        /**
         * Set to null once answered, so each JS call gets at most one answer, from either
         * answerSent or onError.
         */
        private ThirdResult result;

        RequestListener(String action, ThirdResult result) {
            this.action = action;
            this.result = result;
        }

        void answerSent() {
            if (result != null) {
                result.success(ThirdResult.resultMap(true));
                result = null;
            }
        }

        @Override
        public void onComplete(Object response) {
            // onComplete and onCancel leave the JS call to answerSent and only emit an event.
            Map<String, Object> map = event();
            map.put("response", response);
            send("onComplete", map);
        }

        @Override
        public void onError(UiError error) {
            Map<String, Object> map = event();
            map.put("errorCode", error.errorCode);
            map.put("errorMessage", error.errorMessage);
            if (result != null) {
                result.error(String.valueOf(error.errorCode), error.errorMessage, null);
                result = null;
            }
            send("onError", map);
        }

        @Override
        public void onCancel() {
            send("onCancel", event());
        }

        private Map<String, Object> event() {
            Map<String, Object> map = new HashMap<>();
            map.put("action", action);
            return map;
        }

        private void send(String method, Map<String, Object> arguments) {
            // Before init there is no channel, and the event is dropped.
            if (channel != null) {
                channel.invokeMethod(method, arguments);
            }
        }
    }
}
