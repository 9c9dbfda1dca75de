/*
 * Adapts the BaiduAction SDK to the TFunAnalyticsPlugin interface. The constructor reads id, key
 * and channel from the analytics JSON that TFunAnalytics supplies, and starts the SDK with them.
 * init() then applies runtime settings: the OAID, logging, clipboard listening, the activation
 * interval and the privacy status. The event methods turn order, payment, login and registration
 * calls into BaiduAction.logAction events with small JSON payloads. Exceptions in these steps are
 * caught and go no further, so a bad config or an SDK error does not stop the host.
 */
package com.lanlevio.capacitor.third.party.plugin.tracking.channel;

import android.content.Context;
import android.util.Log;

import com.baidu.mobads.action.BaiduAction;
import com.lanlevio.capacitor.third.party.plugin.tracking.analytics.TFunAnalytics;
import com.lanlevio.capacitor.third.party.plugin.tracking.analytics.TFunAnalyticsPlugin;
import com.lanlevio.capacitor.third.party.utils.DevicesUtil;

import org.json.JSONObject;

public class BDTopAnalytics implements TFunAnalyticsPlugin {

    /**
     * Filled in the constructor in the order id, key, channel. If a key is missing, parsing stops
     * there and that field and any later ones stay null.
     */
    private String actionSetID;
    private String appSecretKey;
    private String channel;

    public static final String TAG = "TFunAnalytics-Baidu";

    /**
     * Set by a field initializer, which runs before the constructor body, so TFunAnalytics must
     * already hold its context when this plugin is built.
     */
    private final Context mContext = TFunAnalytics.getInstance().getContext();

    public BDTopAnalytics(){
        try {
            String assets = TFunAnalytics.getAnalyticsJson(mContext);
            // 配置中含有密钥，不输出内容
            Log.d("YZX_1.2.1", "Assets 配置文件");
            JSONObject jsonObject = new JSONObject(assets);
            actionSetID = jsonObject.getString("id");
            appSecretKey = jsonObject.getString("key");
            channel = jsonObject.getString("channel");
            // Clipboard listening is switched off before the SDK is initialised; init() turns it
            // on later.
            BaiduAction.enableClip(false);
            try {
                // The id must be a decimal integer string, e.g. "12345" becomes 12345. A
                // non-numeric id throws here and only the inner catch runs, so the fields stay set
                // but the SDK stays uninitialised.
                BaiduAction.init(mContext, Integer.parseInt(actionSetID), appSecretKey);
            } catch (Exception e) {
                e.fillInStackTrace();
                Log.d(TAG, "百度初始化错误");
            }
        } catch (Exception e) {
            e.fillInStackTrace();
            Log.d(TAG, "Assets 配置文件有误");
        }
    }

    @Override
    public void init() {
        try {
            Log.d(TAG,"百度初始化 - 设置项");

            Log.d("YZX_1.2.1", "自有SDK:追踪初始化成功");

            // The OAID is passed on only when the lookup returns a value without the
            // failure-marker text. getOaid is called again for each use rather than cached.
            if (DevicesUtil.getOaid(mContext) != null && !DevicesUtil.getOaid(mContext).contains("获取失败，ErrorCode:")) {
                Log.d(TAG,"百度初始化 - 设置项，并获取oaid设置"+DevicesUtil.getOaid(mContext));
                BaiduAction.setOaid(DevicesUtil.getOaid(mContext));
            }

            //设置是否打印日志
            BaiduAction.setPrintLog(false);

            //是否打开剪切板监听
            BaiduAction.enableClip(true);
            //激活回传间隔, 单位为天
            BaiduAction.setActivateInterval(mContext, 7);

            // 分阶段申请隐私权限
            BaiduAction.setPrivacyStatus(1);

        } catch (Exception e) {
            e.fillInStackTrace();
            Log.d(TAG,"百度初始化错误 - 设置项");
        }
    }


    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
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
        Log.d("YZX_1.2.1", "自有SDK:追踪下单上报成功");
        Log.d(TAG, "下单上报");
        try {
            // tradeNum goes under order_id and the product id under product. orderAmount is sent
            // unchanged in fen, e.g. 1999 for an order of 19.99.
            JSONObject json = new JSONObject();
            json.put("order_id", tradeNum);//此处为订单号
            json.put("product", orderId);//此处为商品 ID
            json.put("money", orderAmount);//此处为订单金额, 单位为分
            json.put("type", orderName);
            BaiduAction.logAction("COMPLETE_ORDER", json);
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
        Log.d("YZX_1.2.1", "自有SDK:追踪支付上报成功");
        try {
            // Only the amount is reported for PURCHASE; the trade number, product id and name are
            // not sent.
            JSONObject json = new JSONObject();
            json.put("purchase_money", orderAmount); //此处为订单金额，单位为“分”
            BaiduAction.logAction("PURCHASE", json);
            Log.d("YZX_1.2.1", "自有SDK:追踪支付上报成功");
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    /**
     * 登录上报
     * @param userId 用户 ID
     */
    @Override
    public void login(String userId) {
        Log.d("YZX_1.2.1", "自有SDK:追踪登录上报成功");
        Log.d(TAG, "登录上报");

        try {
            JSONObject json = new JSONObject();
            json.put("userID", userId); // 用户登录后写入用户 ID
            BaiduAction.logAction("LOGIN", json);
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    /**
     * 注册上报
     */
    @Override
    public void register() {
        Log.d("YZX_1.2.1", "自有SDK:追踪注册上报成功");
        Log.d(TAG, "注册上报");
        try {
            JSONObject json = new JSONObject();
            // REGISTER is logged with an empty payload, since no user details are passed in.
            BaiduAction.logAction("REGISTER", json);

        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    /**
     * 动态权限申请后，回传结果给统计SDK
     * @param requestCode requestCode
     * @param permissions permissions
     * @param grantResults grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // There is no try block here, so an exception from the SDK reaches the caller.
        BaiduAction.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public String getAnalyticsChannel(){
        return this.channel;
    }

    @Override
    public String getAnalyticsVersion(){
        // Returns the action set id as the version value, or null if config parsing failed before
        // it.
        return this.actionSetID;
    }

}
