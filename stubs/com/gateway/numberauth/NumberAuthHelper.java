// Stand-in for the one-key number login SDK (a sign-in service not to be had here): see README.
// It makes up no number or token: getLoginToken shows the login page (NumberAuthActivity), and the
// carrier's answer, which reaches that page as an intent, becomes the listener's result. Without a
// ready SIM or a secret key it reports failure.
package com.gateway.numberauth;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NumberAuthHelper {

    public static final String CODE_SUCCESS = "600000";
    public static final String CODE_ENV_UNAVAILABLE = "600008";
    public static final String CODE_CARRIER_FAILED = "600011";
    public static final String CODE_USER_CANCEL = "700000";
    /** The carrier's answer handed to the login page: token, or an error message. */
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_ERROR = "error";

    private static NumberAuthHelper instance;

    private final Context context;
    private TokenResultListener listener;
    private String secretKey;
    NumberAuthActivity page;

    private NumberAuthHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static NumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (instance == null) {
            instance = new NumberAuthHelper(context);
        }
        instance.listener = listener;
        return instance;
    }

    static NumberAuthHelper current() {
        return instance;
    }

    public void setAuthSDKInfo(String secretKey) {
        this.secretKey = secretKey;
    }

    public boolean checkEnvAvailable() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return !TextUtils.isEmpty(secretKey)
                && telephony != null
                && telephony.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    public void getLoginToken(Context context, int timeoutMillis) {
        if (!checkEnvAvailable()) {
            listener.onTokenFailed(json(CODE_ENV_UNAVAILABLE, "no ready SIM or secret key", null));
            return;
        }
        context.startActivity(new Intent(context, NumberAuthActivity.class)
                .putExtra("timeout", timeoutMillis)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void quitLoginPage() {
        if (page != null) {
            page.finish();
            page = null;
        }
    }

    /** The login page's outcome: the carrier's answer or the user leaving. */
    void answer(Intent reply) {
        String token = reply.getStringExtra(EXTRA_TOKEN);
        String error = reply.getStringExtra(EXTRA_ERROR);
        if (!TextUtils.isEmpty(token)) {
            listener.onTokenSuccess(json(CODE_SUCCESS, "success", token));
        } else if (error != null) {
            listener.onTokenFailed(json(CODE_CARRIER_FAILED, error, null));
        }
    }

    void cancel() {
        listener.onTokenFailed(json(CODE_USER_CANCEL, "user cancelled", null));
    }

    private static String json(String code, String msg, String token) {
        try {
            return new JSONObject().put("code", code).put("msg", msg).putOpt("token", token).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
