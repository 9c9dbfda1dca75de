/*
 * Wraps a carrier one-key login SDK. preInit stores the activity and the event channel. init
 * builds the helper with a listener and answers whether the environment supports one-key login.
 * login opens the page and parks its result. The listener sends each token event to JS and also
 * answers the parked login, so the calls must come in the order preInit, init, login.
 */
package com.lanlevio.capacitor.third.party.plugin.login.number;

import android.app.Activity;
import android.text.TextUtils;

import com.gateway.numberauth.NumberAuthHelper;
import com.gateway.numberauth.TokenResultListener;
import com.lanlevio.capacitor.third.party.callback.DefaultMethodChannel;
import com.lanlevio.capacitor.third.party.callback.MethodCall;
import com.lanlevio.capacitor.third.party.callback.ThirdResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 一键登录：结果以 "AuthNumberLoginCallBack" 事件（onTokenSuccess / onTokenFailed）发给 JS，
 * 并回答登录调用。
 */
public class AuthNumberLogin {

    private static AuthNumberLogin instance;

    private Activity activity;
    private DefaultMethodChannel channel;
    private NumberAuthHelper helper;
    /**
     * The login waiting for a token event. A new login replaces it, and the listener clears it
     * after answering.
     */
    private ThirdResult pendingLogin;

    private AuthNumberLogin() {
    }

    public static AuthNumberLogin getInstance() {
        if (instance == null) {
            instance = new AuthNumberLogin();
        }
        return instance;
    }

    public void preInit(Activity activity, DefaultMethodChannel channel) {
        this.activity = activity;
        this.channel = channel;
    }

    /** secretKey from the call; answers whether one-key login is available here. */
    public void init(MethodCall call, ThirdResult result) {
        String secretKey = call.argument("secretKey");
        if (TextUtils.isEmpty(secretKey)) {
            result.error("INVALID_KEY", "secretKey is empty", null);
            return;
        }
        // The listener outlives this call. It sends every token event to JS, even when no login is
        // waiting.
        helper = NumberAuthHelper.getInstance(activity, new TokenResultListener() {
            @Override
            public void onTokenSuccess(String json) {
                Map<String, Object> map = toMap(json);
                send("onTokenSuccess", map);
                if (pendingLogin != null) {
                    pendingLogin.success(map);
                    pendingLogin = null;
                }
            }

            @Override
            public void onTokenFailed(String json) {
                Map<String, Object> map = toMap(json);
                send("onTokenFailed", map);
                if (pendingLogin != null) {
                    // code and msg come from the SDK's JSON. A missing key becomes the string
                    // "null" through String.valueOf.
                    pendingLogin.error(String.valueOf(map.get("code")), String.valueOf(map.get("msg")), null);
                    pendingLogin = null;
                }
            }
        });
        // The key is set after the helper is built and before the environment check that answers
        // init.
        helper.setAuthSDKInfo(secretKey);
        result.success(ThirdResult.resultMap(helper.checkEnvAvailable()));
    }

    /** Shows the login page; the call is answered with the carrier's token or the failure. */
    public void login(MethodCall call, ThirdResult result) {
        // Without init there is no helper, so login is refused.
        if (helper == null) {
            result.error("NOT_INITIALIZED", "call loginAuthNumberInit first", null);
            return;
        }
        Number timeout = call.argument("timeout");
        pendingLogin = result;
        // The timeout defaults to 5000 when the call has none; a fractional number is truncated.
        helper.getLoginToken(activity, timeout == null ? 5000 : timeout.intValue());
    }

    public void quitLoginPage(MethodCall call, ThirdResult result) {
        if (helper != null) {
            helper.quitLoginPage();
        }
        // Answers true even when no helper was ever built.
        result.success(ThirdResult.resultMap(true));
    }

    private void send(String method, Map<String, Object> arguments) {
        // Events are dropped when preInit has not supplied a channel.
        if (channel != null) {
            channel.invokeMethod(method, arguments);
        }
    }

    /**
     * Copies the top-level keys of a JSON object. Text that does not parse is kept whole under
     * msg, e.g. "timeout" gives {msg: "timeout"}.
     */
    private static Map<String, Object> toMap(String json) {
        Map<String, Object> map = new HashMap<>();
        try {
            JSONObject object = new JSONObject(json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, object.get(key));
            }
        } catch (JSONException e) {
            map.put("msg", json);
        }
        return map;
    }
}
