/*
 * Keeps one JSON token string in private SharedPreferences and hands it back on autoLogin.
 * updateLoginTokenToDevice validates the token and overwrites the stored one; autoLogin parses it
 * and returns it under tokenData. An update reads the context that initApplication stored, so
 * initApplication must run first; autoLogin uses the activity it is given.
 */
package com.lanlevio.capacitor.third.party.plugin.token_login;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.lanlevio.capacitor.third.party.callback.ThirdResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Token 登录：保存 TFUN 后台下发的 Token（JSON），自动登录时返回它。
 */
public class TokenLogin {

    private static final String PREFS = "tfun_token_login";
    private static final String KEY_TOKEN = "tokenData";

    private static TokenLogin instance;

    private Context context;

    private TokenLogin() {
    }

    public static TokenLogin getInstance() {
        if (instance == null) {
            instance = new TokenLogin();
        }
        return instance;
    }

    public void initApplication(Application application) {
        this.context = application;
    }

    /** tokenData must be a JSON object; it is kept on this device for autoLogin. */
    public void updateLoginTokenToDevice(String tokenData, ThirdResult result) {
        if (tokenData == null) {
            result.error("INVALID_TOKEN", "tokenData is null", null);
            return;
        }
        try {
            // The token is parsed only to validate it; the original string is what gets stored.
            new JSONObject(tokenData);
        } catch (JSONException e) {
            result.error("INVALID_TOKEN", "tokenData is not JSON", null);
            return;
        }
        // apply writes asynchronously, so the answer may come before the value reaches disk.
        preferences(context).edit().putString(KEY_TOKEN, tokenData).apply();
        result.success(ThirdResult.resultMap(true));
    }

    /** Answers with the token kept on this device, or an error when there is none. */
    public void autoLogin(Activity activity, ThirdResult result) {
        // The activity and the stored application context open the same preferences file, because
        // the name is the same.
        String token = preferences(activity).getString(KEY_TOKEN, null);
        if (token == null) {
            result.error("NO_TOKEN", "no token on this device", null);
            return;
        }
        try {
            Map<String, Object> map = new HashMap<>();
            map.put("result", true);
            // Put in as a JSONObject, so the answer nests the token as an object rather than a
            // string.
            map.put("tokenData", new JSONObject(token));
            result.success(map);
        } catch (JSONException e) {
            result.error("INVALID_TOKEN", "stored token is not JSON", null);
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
