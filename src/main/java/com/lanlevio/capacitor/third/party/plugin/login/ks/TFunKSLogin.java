/*
 * Starts a Kwai authorization and answers the call from the SDK's listener. Success answers
 * {result, code, state}; a failure answers the SDK's error; a cancel answers CANCEL.
 * initApplication must have registered the application with KwaiAuthAPI before login runs.
 */
package com.lanlevio.capacitor.third.party.plugin.login.ks;

import android.app.Activity;
import android.app.Application;

import com.kwai.auth.ILoginListener;
import com.kwai.auth.KwaiAuthAPI;
import com.kwai.auth.KwaiAuthRequest;
import com.lanlevio.capacitor.third.party.callback.MethodCall;
import com.lanlevio.capacitor.third.party.callback.ThirdResult;

import java.util.HashMap;
import java.util.Map;

/**
 * 快手登录：授权结果（code、state）回答调用。
 */
public class TFunKSLogin {

    private static TFunKSLogin instance;

    private TFunKSLogin() {
    }

    public static TFunKSLogin getInstance() {
        if (instance == null) {
            instance = new TFunKSLogin();
        }
        return instance;
    }

    public void initApplication(Application application) {
        KwaiAuthAPI.init(application);
    }

    public void login(Activity activity, MethodCall call, ThirdResult result) {
        String scope = call.argument("scope");
        // state is passed through as given, and may be null; scope defaults to user_info.
        KwaiAuthRequest request = new KwaiAuthRequest(call.argument("state"), scope == null ? "user_info" : scope);
        KwaiAuthAPI.getInstance().sendRequest(activity, request, new ILoginListener() {
            @Override
            public void onSuccess(String code, String state) {
                Map<String, Object> map = new HashMap<>();
                map.put("result", true);
                map.put("code", code);
                map.put("state", state);
                // The call stays open until one of the three listener methods fires.
                result.success(map);
            }

            @Override
            public void onFailed(String state, int errCode, String errMsg) {
                // The numeric SDK code becomes the rejection code as a string, e.g. -1 becomes
                // "-1".
                result.error(String.valueOf(errCode), errMsg, null);
            }

            @Override
            public void onCancel() {
                result.error("CANCEL", "用户取消快手登录", null);
            }
        });
    }
}
