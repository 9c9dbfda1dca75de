// Stand-in for Kuaishou's conversion tracking SDK (an ad-tracking service not to be had here):
// see README. It records each action with its data in the log (tag "TurboAgent") and sends
// nothing.
package com.kwai.monitor.log;

import android.util.Log;

public class TurboAgent {

    private static final String TAG = "TurboAgent";

    private static void record(String action, Object data) {
        Log.i(TAG, action + " " + data);
    }

    public static void init(TurboConfig config) {
        record("init", config);
    }

    public static void onPageResume() {
        record("onPageResume", "");
    }

    public static void onPagePause() {
        record("onPagePause", "");
    }

    public static void onRegister() {
        record("onRegister", "");
    }

    public static void onAppActive() {
        record("onAppActive", "");
    }

    public static void onOrderSubmit(double amount) {
        record("onOrderSubmit", amount);
    }

    public static void onOrderPayed(double amount) {
        record("onOrderPayed", amount);
    }
}
