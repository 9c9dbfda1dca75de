/*
 * Routes conversion tracking events to one channel picked from an assets config. init(Application)
 * stores the context that initAnalytics needs to read that config; initAnalytics then creates the
 * baidu or kuaishou channel and calls its init. Until a channel exists, login, register and pay
 * events are logged and dropped, lifecycle and permission calls are skipped without a log, and the
 * channel name and version read as null. The singleton holds the context and the channel for the
 * whole process.
 */
package com.lanlevio.capacitor.third.party.plugin.tracking.analytics;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.lanlevio.capacitor.third.party.YzxCapacitorThirdPartyPlugin;
import com.lanlevio.capacitor.third.party.plugin.tracking.channel.BDTopAnalytics;
import com.lanlevio.capacitor.third.party.plugin.tracking.channel.KsTopAnalytics;

import org.json.JSONObject;

/**
 * 追踪入口：按 assets 中的追踪配置（{@link #CONFIG_ASSET}）选择渠道并转发事件。
 * initAnalytics 之前没有渠道：事件被忽略（记录日志），渠道与版本为 null。
 */
public class TFunAnalytics {

    public static final String TAG = "TFunAnalytics";
    /** The analytics config: "channel" names the channel (baidu or kuaishou), the rest its keys. */
    public static final String CONFIG_ASSET = "analytics_config.json";

    /**
     * Created on the first getInstance call and returned by every later one, so the context and
     * channel are shared process-wide.
     */
    private static TFunAnalytics instance;

    private Context context;
    private TFunAnalyticsPlugin channel;

    private TFunAnalytics() {
    }

    public static TFunAnalytics getInstance() {
        if (instance == null) {
            instance = new TFunAnalytics();
        }
        return instance;
    }

    public void init(Application application) {
        this.context = application;
    }

    public Context getContext() {
        return context;
    }

    public static String getAnalyticsJson(Context context) {
        return YzxCapacitorThirdPartyPlugin.getAssetFileJson(context, CONFIG_ASSET);
    }

    /** Makes the channel that the config's "channel" names and initialises it. */
    public void initAnalytics() {
        // A missing or malformed config, or an absent "channel" key, is logged and leaves channel
        // as it was; an exception from the channel's init is logged too, but channel is already
        // assigned by then and stays in use.
        try {
            String type = new JSONObject(getAnalyticsJson(context)).getString("channel");
            if ("baidu".equals(type)) {
                channel = new BDTopAnalytics();
            } else if ("kuaishou".equals(type)) {
                channel = new KsTopAnalytics();
            } else {
                // An unknown name keeps whatever channel an earlier call set, which is null on the
                // first call.
                Log.d(TAG, "未知的追踪渠道：" + type);
                return;
            }
            channel.init();
        } catch (Exception e) {
            Log.d(TAG, "追踪配置有误", e);
        }
    }

    /**
     * The event name is used only in the log line.
     */
    private boolean hasChannel(String event) {
        if (channel == null) {
            Log.d(TAG, event + "：追踪未初始化，忽略");
            return false;
        }
        return true;
    }

    public void login(String userId) {
        if (hasChannel("login")) channel.login(userId);
    }

    public void register() {
        if (hasChannel("register")) channel.register();
    }

    public void payRequest(String tradeNum, String orderId, int orderAmount, String orderName) {
        if (hasChannel("payRequest")) channel.payRequest(tradeNum, orderId, orderAmount, orderName);
    }

    public void paySuccess(String tradeNum, String orderId, int orderAmount, String orderName) {
        if (hasChannel("paySuccess")) channel.paySuccess(tradeNum, orderId, orderAmount, orderName);
    }

    public void onPause() {
        if (channel != null) channel.onPause();
    }

    public void onResume() {
        if (channel != null) channel.onResume();
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (channel != null) channel.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public String getAnalyticsChannel() {
        return channel == null ? null : channel.getAnalyticsChannel();
    }

    public String getAnalyticsVersion() {
        return channel == null ? null : channel.getAnalyticsVersion();
    }
}
