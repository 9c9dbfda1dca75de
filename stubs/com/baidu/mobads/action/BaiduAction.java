// Stand-in for Baidu's conversion tracking SDK (an ad-tracking service not to be had here): see
// README. It records each action with its data in the log (tag "BaiduAction") and sends nothing.
package com.baidu.mobads.action;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.Arrays;

public class BaiduAction {

    private static final String TAG = "BaiduAction";

    private static void record(String action, Object data) {
        Log.i(TAG, action + " " + data);
    }

    public static void init(Context context, int actionSetId, String secretKey) {
        record("init", actionSetId);
    }

    public static void enableClip(boolean enable) {
        record("enableClip", enable);
    }

    public static void setOaid(String oaid) {
        record("setOaid", oaid);
    }

    public static void setPrintLog(boolean printLog) {
        record("setPrintLog", printLog);
    }

    public static void setActivateInterval(Context context, int days) {
        record("setActivateInterval", days);
    }

    public static void setPrivacyStatus(int status) {
        record("setPrivacyStatus", status);
    }

    public static void logAction(String type, JSONObject attributes) {
        record("logAction " + type, attributes);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        record("onRequestPermissionsResult", requestCode + " " + Arrays.toString(permissions) + " " + Arrays.toString(grantResults));
    }
}
