/*
 * Contract for a tracking channel: TFunAnalytics creates one, calls init once it is chosen, then
 * forwards lifecycle callbacks, permission results, login, register and pay events, and reads its
 * channel name and version.
 */
package com.lanlevio.capacitor.third.party.plugin.tracking.analytics;

/**
 * One conversion tracking channel, configured from the analytics config.
 */
public interface TFunAnalyticsPlugin {

    void init();

    void onResume();

    void onPause();

    void payRequest(String tradeNum, String orderId, int orderAmount, String orderName);

    void paySuccess(String tradeNum, String orderId, int orderAmount, String orderName);

    void login(String userId);

    void register();

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    String getAnalyticsChannel();

    String getAnalyticsVersion();
}
