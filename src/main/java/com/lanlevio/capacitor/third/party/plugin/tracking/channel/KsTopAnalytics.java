/*
 * Puts TurboAgent behind the TFunAnalyticsPlugin interface. The constructor reads id, appName and
 * channel from the analytics JSON, and init() builds a TurboConfig from them and starts the agent.
 * Page lifecycle calls map to onPageResume and onPagePause. Registration, login, order and payment
 * calls map to the agent's matching events, with amounts converted from fen by dividing by 100.
 * init() has to run before the event methods, and each agent call catches its own exceptions.
 */
package com.lanlevio.capacitor.third.party.plugin.tracking.channel;

import android.content.Context;
import android.util.Log;

import com.kwai.monitor.log.TurboAgent;
import com.kwai.monitor.log.TurboConfig;
import com.lanlevio.capacitor.third.party.plugin.tracking.analytics.TFunAnalytics;
import com.lanlevio.capacitor.third.party.plugin.tracking.analytics.TFunAnalyticsPlugin;

import org.json.JSONObject;

public class KsTopAnalytics implements TFunAnalyticsPlugin {
    public static final String TAG = "TFunAnalytics-KuaiShou";

    private String appId;
    private String appName;
    private String channel;

    /**
     * Set by a field initializer that runs before the constructor body, so TFunAnalytics must hold
     * a context before this plugin is created.
     */
    private final Context mContext = TFunAnalytics.getInstance().getContext();

    public KsTopAnalytics() {
        try {
            String assets = TFunAnalytics.getAnalyticsJson(mContext);
            Log.d("YZX_1.2.1", "Assets 配置文件"+assets);
            // Keys are read in order; a missing key leaves that field and any later ones null, and
            // init() then passes those nulls to the builder.
            JSONObject jsonObject = new JSONObject(assets);
            appId = jsonObject.getString("id");
            appName = jsonObject.getString("appName");
            channel = jsonObject.getString("channel");
        } catch (Exception e) {
            e.fillInStackTrace();
            Log.d(TAG, "Assets 配置文件有误");
        }
    }

    @Override
    public void init() {
        try {
            // Debug mode is turned off; the channel given here is the same value
            // getAnalyticsChannel returns.
            TurboConfig turboConfig = TurboConfig.TurboConfigBuilder
                    .create(mContext)
                    .setAppId(appId)
                    .setAppName(appName)
                    .setAppChannel(channel)
                    .setEnableDebug(false)
                    .build();

            TurboAgent.init(turboConfig);
            Log.d("YZX_1.2.1", "自有SDK:快手追踪初始化成功");
        } catch (Exception e) {
            e.fillInStackTrace();
            Log.d(TAG, "快手初始化错误");
        }
    }

    /**
     * 在页面onResume调用
     */
    @Override
    public void onResume() {
        try {
            TurboAgent.onPageResume();
        } catch (Exception e) {
            e.fillInStackTrace();
            Log.d(TAG, "onResume上报失败");
        }
    }

    /**
     * 在页面onPause调用
     */
    @Override
    public void onPause() {
        try {
            TurboAgent.onPagePause();
            Log.d(TAG, "onPause");
        } catch (Exception e) {
            e.fillInStackTrace();
            Log.d(TAG, "onPause上报失败");
        }
    }

    /**
     * 注册上报
     */
    @Override
    public void register() {
        Log.d("YZX_1.2.1", "自有SDK:快手追踪注册上报成功");
        Log.d(TAG, "注册上报");
        try {
            TurboAgent.onRegister();
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    /**
     * 登录上报
     */
    @Override
    public void login(String userId) {
        Log.d("YZX_1.2.1", "自有SDK:快手追踪登录上报成功");
        Log.d(TAG, "登录上报");
        try {
            // Login is reported as an app-active event; userId is not passed to the agent.
            TurboAgent.onAppActive();
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    /**
     * 下单上报
     * @param tradeNum 订单编号
     * @param orderId 商品 ID(须提供)
     * @param orderAmount 金额(订单金额，单位为分)
     * @param orderName 商品名称
     */
    @Override
    public void payRequest(String tradeNum, String orderId, int orderAmount, String orderName) {
        Log.d("YZX_1.2.1", "自有SDK:快手追踪下单上报成功");
        Log.d(TAG, "下单上报");
        // Floating division converts fen for onOrderSubmit, e.g. 1999 becomes 19.99, where integer
        // division by 100 would give 19.
        double orderAmountP = orderAmount/100.0;
        try {
            TurboAgent.onOrderSubmit(orderAmountP);
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    /**
     * 支付上报
     * @param tradeNum 订单编号
     * @param orderId 商品 ID(须提供)
     * @param orderAmount 金额(订单金额，单位为分)
     * @param orderName 商品名称
     */
    @Override
    public void paySuccess(String tradeNum, String orderId, int orderAmount, String orderName) {
        Log.d("YZX_1.2.1", "自有SDK:快手追踪支付上报成功");

        Log.d(TAG, "支付上报");
        // Same conversion as in payRequest, e.g. 500 fen becomes 5.0 for onOrderPayed.
        double orderAmountP = orderAmount/100.0;
        try {
            TurboAgent.onOrderPayed(orderAmountP);
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    /**
     * Left empty: permission results are not forwarded to this SDK.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){

    }

    @Override
    public String getAnalyticsChannel(){
        return this.channel;
    }

    @Override
    public String getAnalyticsVersion(){
        // Returns the app id as the version value, or null if config parsing failed.
        return this.appId;
    }
}
