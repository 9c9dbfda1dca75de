/*
 * Exposes native features to the web layer as a Capacitor plugin. load() hands several singletons
 * a DefaultMethodChannel whose callback relays their events to JavaScript through notifyListeners,
 * while the static initApplication prepares the singletons that need the Application first. Most
 * @PluginMethod entries pass the PluginCall on, wrapped in a MethodCall for arguments and a
 * DefaultThirdResult that settles it; the rest read values directly and resolve a JSObject. The
 * lifecycle overrides forward pause, resume, destroy, new intents and configuration changes to the
 * same singletons. The static onRequestPermissionsResult and onActivityResult are not Capacitor
 * overrides, so they reach the singletons only when some caller invokes them.
 */
package com.lanlevio.capacitor.third.party;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.github.gzuliyujiang.oaid.IGetter;
import com.lanlevio.capacitor.third.party.callback.DefaultMethodChannel;
import com.lanlevio.capacitor.third.party.callback.DefaultThirdResult;
import com.lanlevio.capacitor.third.party.callback.MethodCall;
import com.lanlevio.capacitor.third.party.plugin.calendar.DeviceCalendarPlugin;
import com.lanlevio.capacitor.third.party.plugin.emulator.EmulatorPlugin;
import com.lanlevio.capacitor.third.party.plugin.login.ks.TFunKSLogin;
import com.lanlevio.capacitor.third.party.plugin.login.number.AuthNumberLogin;
import com.lanlevio.capacitor.third.party.plugin.login.wechat.TFunWeChatLogin;
import com.lanlevio.capacitor.third.party.plugin.oaid.OaidGet;
import com.lanlevio.capacitor.third.party.plugin.package_Install_receiver.InstallStatusListener;
import com.lanlevio.capacitor.third.party.plugin.pay.PaymentDialogManager;
import com.lanlevio.capacitor.third.party.plugin.token_login.TokenLogin;
import com.lanlevio.capacitor.third.party.plugin.tracking.analytics.TFunAnalytics;
import com.lanlevio.capacitor.third.party.sdk.jpush.JPushPlugin;
import com.lanlevio.capacitor.third.party.sdk.qq.TencentKitPlugin;
import com.lanlevio.capacitor.third.party.sdk.wx.TFunWeChat;
import com.lanlevio.capacitor.third.party.utils.PermissionManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The name in this annotation is the key the web layer uses to reach every method below, so
 * renaming it breaks all JavaScript callers.
 */
@CapacitorPlugin(name = "YzxCapacitorThirdParty")
public class YzxCapacitorThirdPartyPlugin extends Plugin {

    /**
     * Runs when Capacitor loads the plugin. Several singletons receive getActivity(), so they keep
     * whatever activity hosts the bridge at this moment. Each channel's string label is fixed
     * here, and each callback republishes events under their own method names.
     */
    @Override
    public void load() {
        super.load();
        //微信登录注册
        TFunWeChat.getInstance().init(getContext(), new DefaultMethodChannel("WeChatCallBack") {
            @Override
            public void callback(String method, JSObject data) {
                // The singleton's method string becomes the JavaScript event name, so web
                // listeners must subscribe to exactly the names the singleton emits, not to the
                // channel label.
                notifyListeners(method, data);
            }
        });
        //QQ分享登录，注册
        TencentKitPlugin.getInstance().init(getActivity(), new DefaultMethodChannel("QQCallBack") {
            @Override
            public void callback(String method, JSObject data) {
                notifyListeners(method, data);
            }
        });
        //极光推送，注册
        JPushPlugin.getInstance().preInit(getActivity(), new DefaultMethodChannel("JPushCallBack") {
            @Override
            public void callback(String method, JSObject data) {
                notifyListeners(method, data);
            }
        });
        //应用安装状态监听
        InstallStatusListener.getInstance().registerInstallStatusListener(getContext(), new DefaultMethodChannel("InstallStatusCallBack") {
            @Override
            public void callback(String method, JSObject data) {
                notifyListeners(method, data);
            }
        });
        //日历
        DeviceCalendarPlugin.Companion.getInstance().init(getActivity());
        //权限管理
        PermissionManager.getInstance().initLauncher(getActivity());
        //模拟器
        EmulatorPlugin.getInstance().initCheck();
        //一键登录初始化
        AuthNumberLogin.getInstance().preInit(getActivity(), new DefaultMethodChannel("AuthNumberLoginCallBack") {
            @Override
            public void callback(String method, JSObject data) {
                notifyListeners(method, data);
            }
        });
    }

    //因为有些必须要在Application初始化好使用
    public static void initApplication(Application application) {
        //快手登录
        TFunKSLogin.getInstance().initApplication(application);
        //神策
        TFunAnalytics.getInstance().init(application);
        //OAID
        OaidGet.getInstance().initApplication(application);
        //模拟器
        EmulatorPlugin.getInstance().initApplication(application);
        //Token登录
        TokenLogin.getInstance().initApplication(application);
    }

    /**
     * Converts the map to a JSONObject first and then to Capacitor's JSObject, which is the type
     * resolve() accepts. The JSONException it declares forces each caller to provide a failure
     * branch.
     */
    private JSObject map2JSObject(Map<String, Object> map) throws JSONException {
        return JSObject.fromJSONObject(new JSONObject(map));
    }


    /**
     * 快手登录
     * */
    @PluginMethod()
    public void loginKuaishou(final PluginCall call) {
        // Unlike the other logins, this one also receives the current activity, and it reports its
        // outcome through the DefaultThirdResult that settles the call.
        TFunKSLogin.getInstance().login(getActivity(), new MethodCall("TFunKSLogin", call), new DefaultThirdResult("DefaultThirdResult", call));
    }

    /**
     * 微信登录
     * */
    @PluginMethod()
    public void loginWechat(final PluginCall call) {
        // The MethodCall carries the call's arguments to the login singleton, and the
        // DefaultThirdResult labelled "loginWechat" resolves or rejects the same PluginCall.
        TFunWeChatLogin.getInstance().login(new MethodCall("TFunWeChatLogin", call), new DefaultThirdResult("loginWechat", call));
    }

    /**
     * QQ登陆
     */
    @PluginMethod()
    public void loginQQ(final PluginCall call) {
        TencentKitPlugin.getInstance().login(new MethodCall("TFunQQLogin", call), new DefaultThirdResult("loginQQ", call));
    }

    /**
     * Token登陆
     */
    @PluginMethod()
    public void loginToken(final PluginCall call) {
        // Only a result handler is passed and no MethodCall, so any arguments the web side sends
        // with this call are not forwarded.
        TokenLogin.getInstance().autoLogin(getActivity(), new DefaultThirdResult("loginToken", call));
    }

    /**
     * Token 更新到设备(TFUN请求成功后使用)
     * tokenData：从TFUN后台获取到的Token，json字符串
     */
    @PluginMethod()
    public void loginUpdateDeviceToken(final PluginCall call) {
        // A missing "tokenData" key yields null from getString, and that null is handed on
        // unchanged; no check happens here.
        TokenLogin.getInstance().updateLoginTokenToDevice(call.getString("tokenData"), new DefaultThirdResult("loginUpdateDeviceToken", call));
    }

    /**
     * 微信APP注册
     */
    @PluginMethod()
    public void wxRegisterApp(final PluginCall call) {
        // The app id is read from "wxAppId" and passed as is, so an absent key reaches registerApp
        // as null.
        TFunWeChat.getInstance().registerApp(call.getString("wxAppId"), new DefaultThirdResult("wxRegisterApp",call));
    }


    /**
     * 打开微信
     */
    @PluginMethod()
    public void wxOpenWxApp(final PluginCall call) {
        TFunWeChat.getInstance().openWxApp(new MethodCall("TFunWeChat", call), new DefaultThirdResult("wxOpenWxApp",call));
    }

    @PluginMethod()
    public void wxGetWxErrorMsg(final PluginCall call)  {
        // Reads whatever message TFunWeChat currently holds and takes no arguments from the call.
        // The reply always has the single key "extMsg", even when its value is null.
        String extMsg = TFunWeChat.getInstance().getExtMsg();
        Map<String, Object> responseMap = new HashMap<>();
        responseMap.put("extMsg", extMsg);
        try {
            JSObject ret = map2JSObject(responseMap);
            call.resolve(ret);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("map2JSObject", "wxGetWxErrorMsg:map2JSObject失败：" + e);
            // The exception text becomes the error passed back to JavaScript, and the stack trace
            // goes only to the log.
            call.errorCallback(e.toString());
        }
    }

    /**
     * QQ
     */
    @PluginMethod()
    public void qqRegisterApp(final PluginCall call) {
        // Registration goes through the same MethodCall/DefaultThirdResult pair as the login
        // calls, so TencentKitPlugin reads its app settings from the call arguments.
        TencentKitPlugin.getInstance().registerApp(new MethodCall("qqRegisterApp", call), new DefaultThirdResult("qqRegisterApp", call));
    }

    /**
     * 微信分享
     */
    @PluginMethod()
    public void shareWx(final PluginCall call) {
        // The "method" argument becomes the MethodCall's name, not a fixed label, which lets a
        // single plugin entry carry several kinds of share. A missing or empty value is rejected
        // before TFunWeChat is touched.
        String method = call.getString("method");
        if (TextUtils.isEmpty(method)) {
            call.errorCallback("shareWx: method is empty");
            return;
        }
        TFunWeChat.getInstance().share(new MethodCall(method, call), new DefaultThirdResult("shareWx", call));
    }

    @PluginMethod()
    public void shareQQ(final PluginCall call) {
        // Uses the same scheme as shareWx: the "method" argument names the MethodCall and must be
        // non-empty, otherwise the call ends with an error right away.
        String method = call.getString("method");
        if (TextUtils.isEmpty(method)) {
            call.errorCallback("shareQQ:method is empty");
            return;
        }
        TencentKitPlugin.getInstance().share(new MethodCall(method, call), new DefaultThirdResult("shareQQ",call));
    }

    /**
     * 神策相关
     */
    @PluginMethod()
    public void trackInit(final PluginCall call) {
        // Resolves with no payload as soon as initAnalytics returns, so the web side learns
        // nothing about whether initialization succeeded.
        TFunAnalytics.getInstance().initAnalytics();
        call.resolve();
    }

    @PluginMethod()
    public void trackGetAnalyticsChannel(final PluginCall call)  {
        // The channel string is read synchronously and returned under "analyticsChannel". A
        // JSONException from the conversion rejects the call with the exception message.
        String analyticsChannel = TFunAnalytics.getInstance().getAnalyticsChannel();
        Map<String, Object> responseMap = new HashMap<>();
        responseMap.put("analyticsChannel", analyticsChannel);
        try {
            JSObject ret = map2JSObject(responseMap);
            call.resolve(ret);
        } catch (JSONException e) {
            call.errorCallback(e.getMessage());
        }
    }

    @PluginMethod()
    public void trackGetAnalyticsVersion(final PluginCall call)  {
        // Has the same shape as the channel query, but returns the SDK's version string under
        // "analyticsVersion".
        String analyticsVersion = TFunAnalytics.getInstance().getAnalyticsVersion();
        Map<String, Object> responseMap = new HashMap<>();
        responseMap.put("analyticsVersion", analyticsVersion);
        try {
            JSObject ret = map2JSObject(responseMap);
            call.resolve(ret);
        } catch (JSONException e) {
            call.errorCallback(e.getMessage());
        }
    }

    @PluginMethod()
    public void trackLogin(final PluginCall call) {
        // The argument key is "userID" with that exact capitalization. An absent key passes null
        // to login.
        String userId = call.getString("userID");
        TFunAnalytics.getInstance().login(userId);
        call.resolve();
    }

    @PluginMethod()
    public void trackRegister(final PluginCall call) {
        call.getString("userID");
        TFunAnalytics.getInstance().register();
        call.resolve();
    }

    @PluginMethod()
    public void trackPayRequest(final PluginCall call) {
        String orderId = call.getString("orderID");
        String product = call.getString("product");
        // getInt returns null when "money" is absent or is not an integer, and the next line turns
        // that into 0. For example, {money: 1999} tracks 1999, while {} tracks 0.
        Integer amount = call.getInt("money");
        int money = amount != null ? amount : 0;
        String type = call.getString("type");
        TFunAnalytics.getInstance().payRequest(orderId, product, money, type);
        call.resolve();
    }

    @PluginMethod()
    public void trackPaySuccess(final PluginCall call) {
        // Reads the same four arguments with the same defaulting as trackPayRequest, so request
        // and success events for one order line up field for field.
        String orderId = call.getString("orderID");
        String product = call.getString("product");
        Integer amount = call.getInt("money");
        int money = amount != null ? amount : 0;
        String type = call.getString("type");
        TFunAnalytics.getInstance().paySuccess(orderId, product, money, type);
        call.resolve();
    }


    /**
     * 极光推送
     */
    @PluginMethod()
    public void initJPush(final PluginCall call) {
        // Runs the full push initialization. The early preInit in load() only installs the event
        // channel that relays push callbacks to JavaScript.
        JPushPlugin.getInstance().init(new MethodCall("JPushPlugin", call), new DefaultThirdResult("initJPush",call));
    }

    @PluginMethod()
    public void pushMethodCall(final PluginCall call) {
        // Generic push entry: the "method" argument names the MethodCall, and JPushPlugin handles
        // it. An empty name is rejected here.
        String method = call.getString("method");
        if (TextUtils.isEmpty(method)) {
            call.errorCallback("pushMethodCall:method is empty");
            return;
        }
        JPushPlugin.getInstance().methodCall(new MethodCall(method, call), new DefaultThirdResult("pushMethodCall",call));
    }

    @PluginMethod()
    public void pushGetRegistrationID(final PluginCall call) {
        // Resolves through DefaultThirdResult with whatever registration id JPushPlugin reports.
        JPushPlugin.getInstance().getRegistrationID(new MethodCall("pushGetRegistrationID", call), new DefaultThirdResult("pushGetRegistrationID",call));
    }

    @PluginMethod()
    public void pushSendLocalNotification(final PluginCall call) {
        JPushPlugin.getInstance().sendLocalNotification(new MethodCall("JPushPlugin", call), new DefaultThirdResult("pushSendLocalNotification", call));
    }

    @PluginMethod()
    public void pushClearNotification(final PluginCall call) {
        JPushPlugin.getInstance().clearNotification(new MethodCall("pushClearNotification", call), new DefaultThirdResult("pushClearNotification",call));
    }

    @PluginMethod()
    public void pushClearAllNotifications(final PluginCall call) {
        JPushPlugin.getInstance().clearAllNotifications(new MethodCall("pushClearAllNotifications", call), new DefaultThirdResult("pushClearAllNotifications",call));
    }

    @PluginMethod()
    public void pushStopPush(final PluginCall call) {
        JPushPlugin.getInstance().stopPush(new MethodCall("pushStopPush", call), new DefaultThirdResult("pushStopPush",call));
    }

    @PluginMethod()
    public void pushResumePush(final PluginCall call) {
        JPushPlugin.getInstance().resumePush(new MethodCall("pushResumePush", call), new DefaultThirdResult("pushResumePush",call));
    }

    @PluginMethod()
    public void pushRequestRequiredPermission(final PluginCall call) {
        JPushPlugin.getInstance().requestRequiredPermission(new MethodCall("pushRequestRequiredPermission", call), new DefaultThirdResult("pushRequestRequiredPermission",call));
    }

    /**
     * calendar，日历 相关
     */
    @PluginMethod()
    public void calendarCreateCalendar(final PluginCall call) {
        // All calendar calls pass the whole PluginCall through, so each operation reads its own
        // arguments from the MethodCall.
        DeviceCalendarPlugin.Companion.getInstance().createCalendar(new MethodCall("createCalendar", call), new DefaultThirdResult("createCalendar",call));
    }

    @PluginMethod()
    public void calendarDeleteCalendar(final PluginCall call) {
        DeviceCalendarPlugin.Companion.getInstance().deleteCalendar(new MethodCall("deleteCalendar", call),  new DefaultThirdResult("deleteCalendar", call));
    }

    @PluginMethod()
    public void calendarRetrieveCalendars(final PluginCall call) {
        DeviceCalendarPlugin.Companion.getInstance().retrieveCalendars(new MethodCall("retrieveCalendars", call),  new DefaultThirdResult("retrieveCalendars", call));
    }

    @PluginMethod()
    public void calendarCreateOrUpdateEvent(final PluginCall call) {
        DeviceCalendarPlugin.Companion.getInstance().createOrUpdateEvent(new MethodCall("createOrUpdateEvent", call),  new DefaultThirdResult("createOrUpdateEvent", call));
    }

    @PluginMethod()
    public void calendarRetrieveEvents(final PluginCall call) {
        DeviceCalendarPlugin.Companion.getInstance().retrieveEvents(new MethodCall("retrieveEvents", call),  new DefaultThirdResult("retrieveEvents", call));
    }

    @PluginMethod()
    public void calendarDeleteEvent(final PluginCall call) {
        DeviceCalendarPlugin.Companion.getInstance().deleteEvent(new MethodCall("deleteEvent", call),  new DefaultThirdResult("deleteEvent", call));
    }

    @PluginMethod()
    public void calendarHasPermissions(final PluginCall call) {
        DeviceCalendarPlugin.Companion.getInstance().hasPermissions(new MethodCall("hasPermissions", call),  new DefaultThirdResult("hasPermissions", call));
    }

    @PluginMethod()
    public void calendarRequestPermissions(final PluginCall call) {
        // The permission result comes back through onRequestPermissionsResult below, which
        // forwards the grant results to DeviceCalendarPlugin.
        DeviceCalendarPlugin.Companion.getInstance().requestPermissions(new MethodCall("requestPermissions", call),  new DefaultThirdResult("requestPermissions", call));
    }

    @PluginMethod()
    public void calendarMethodCall(final PluginCall call) {
        String method = call.getString("method");
        if (TextUtils.isEmpty(method)) {
            call.errorCallback("calendarMethodCall:method is empty");
            return;
        }
        DeviceCalendarPlugin.Companion.getInstance().methodCall(new MethodCall("calendarMethodCall", call), new DefaultThirdResult("calendarMethodCall",call));
    }

    /**
     * OAID 获取
     * */
    @PluginMethod()
    public void getOaid(final PluginCall call) {
        // 已有预取的 OAID 时直接返回，否则获取一次，超时或失败时返回空值
        String preFetched = OaidGet.getInstance().getPreOaid();
        // Fast path: a non-empty pre-fetched OAID is returned at once, without starting a lookup
        // or a timer.
        if (!TextUtils.isEmpty(preFetched)) {
            JSObject result = new JSObject();
            result.put("oaid", preFetched);
            call.resolve(result);
            return;
        }
        // A single flag shared by the timeout, the success and error callbacks, and the catch
        // block. compareAndSet lets only the first of them resolve the call, so the call is
        // settled exactly once.
        final AtomicBoolean completed = new AtomicBoolean(false);
        // The timer is bound to the main looper, so the timeout runnable runs on the main thread
        // whichever thread the plugin method was invoked on.
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable timeout = () -> {
            if (completed.compareAndSet(false, true)) {
                Log.w("OAID", "getOaid timed out, continue with empty value");
                JSObject result = new JSObject();
                result.put("oaid", "");
                call.resolve(result);
            }
        };
        // After 4000 ms with no answer the call resolves with an empty "oaid". If the lookup then
        // answers at, say, 5 s, its compareAndSet fails and that result is dropped.
        handler.postDelayed(timeout, 4000);
        try {
            OaidGet.getInstance().getDeviceOaidSync(getContext(), new IGetter() {
                @Override
                public void onOAIDGetComplete(String oaid) {
                    // Losing the race means the timeout or another path has already resolved, so
                    // this callback must not resolve again.
                    if (!completed.compareAndSet(false, true)) return;
                    // Cancels the pending timeout, so the main-thread queue no longer holds the
                    // runnable or, through it, the call.
                    handler.removeCallbacks(timeout);
                    JSObject result = new JSObject();
                    // A null OAID is sent as an empty string, so the web side always receives a
                    // string and never null.
                    result.put("oaid", oaid != null ? oaid : "");
                    call.resolve(result);
                }

                @Override
                public void onOAIDGetError(Exception e) {
                    // Lookup failures are not turned into rejections: the call resolves with an
                    // empty "oaid", so callers always get a value.
                    if (!completed.compareAndSet(false, true)) return;
                    handler.removeCallbacks(timeout);
                    Log.w("OAID", "getOaid failed, continue with empty value", e);
                    JSObject result = new JSObject();
                    result.put("oaid", "");
                    call.resolve(result);
                }
            });
        } catch (Exception e) {
            // Covers an exception thrown synchronously by getDeviceOaidSync itself, before any
            // callback. It uses the same guard and the same empty result as the error callback.
            if (!completed.compareAndSet(false, true)) return;
            handler.removeCallbacks(timeout);
            Log.w("OAID", "getOaid threw, continue with empty value", e);
            JSObject result = new JSObject();
            result.put("oaid", "");
            call.resolve(result);
        }
    }

    /**
     * 请求本SDK权限
     * */
    @PluginMethod()
    public void requestYzxPermissions(final PluginCall call) {

        // Created before the input is read, and used only once verifyPermissions runs;
        // PermissionManager later calls one of its two methods to settle the call.
        PermissionManager.VerifyPermissionsCallback callback = new PermissionManager.VerifyPermissionsCallback() {
            @Override
            public void onPermissionAllGranted() {
                Log.d("PermissionManager", "onPermissionAllGranted");
                JSObject ret = new JSObject();
                ret.put("result", true);
                call.resolve(ret);
            }

            @Override
            public void onPermissionDeny(String[] deniedPermissions, String[] permanentlyDeniedPermissions) {
                Log.d("PermissionManager", "onPermissionDeny");
                JSObject ret = new JSObject();
                ret.put("result", false);
                try {
                    // Building a JSArray from a String[] can throw. In that case the reply still
                    // resolves with result false, but without one or both permission lists.
                    ret.put("deniedPermissions", new JSArray(deniedPermissions));
                    ret.put("permanentlyDeniedPermissions", new JSArray(permanentlyDeniedPermissions));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                call.resolve(ret);
            }
        };
        //防呆
        if (call.getArray("permissions") == null) {
            // A missing "permissions" array resolves rather than rejects, with result false and a
            // message, so callers must check "result" and not rely on a catch.
            JSObject ret = new JSObject();
            ret.put("result", false);
            ret.put("resultMsg", "permissions is null");
            call.resolve(ret);
            return;
        }
        JSArray permissionsJsArray = call.getArray("permissions");
        // Copies the JS array into a String[]. An element that getString cannot read stays null in
        // its slot, and that null is passed on to PermissionManager.
        String[] permissionsArray = new String[permissionsJsArray.length()];
        for (int i = 0; i < permissionsJsArray.length(); i++) {
            try {
                permissionsArray[i] = permissionsJsArray.getString(i);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("PermissionManager", "requestPermissions:JSONException：" + e);
            }
        }
        // Returns at once; the call is settled later, when PermissionManager invokes the callback
        // above.
        PermissionManager.getInstance().verifyPermissions(permissionsArray, callback);
    }

    /**
     * 检查本SDK权限
     * */
    @PluginMethod()
    public void hasYzxPermissions(final PluginCall call) {
        //防呆
        if (call.getArray("permissions") == null) {
            // Same guard as in requestYzxPermissions: an absent array resolves with result false
            // instead of rejecting.
            JSObject ret = new JSObject();
            ret.put("result", false);
            ret.put("resultMsg", "permissions 为null");
            call.resolve(ret);
            return;
        }
        JSArray permissionsArray = call.getArray("permissions");
        String[] permissions = new String[permissionsArray.length()];
        for (int i = 0; i < permissionsArray.length(); i++) {
            try {
                permissions[i] = permissionsArray.getString(i);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("PermissionManager", "hasYzxPermissions:JSONException：" + e);
            }
        }
        // Only denied names come back; the granted list is derived below as the requested names
        // minus the denied ones.
        String[] deniedPermissions = PermissionManager.getInstance().hasPermissions(permissions);

        //开始处理数据
        JSObject ret = new JSObject();
        // Here "result" means the check completed, not that every permission is granted. A caller
        // must look at deniedPermissions for that.
        ret.put("result", true);
        List<String> list = new ArrayList<>(Arrays.asList(permissions));
        // removeAll drops every occurrence of each denied name. For example, requested [A, B, A]
        // with denied [A] gives granted [B].
        list.removeAll(Arrays.asList(deniedPermissions));
        try {
            ret.put("grantedPermissions", new JSArray(list));
            ret.put("deniedPermissions", new JSArray(deniedPermissions));
            ret.put("resultMsg", "检查成功");
        } catch (JSONException e) {
            e.printStackTrace();
            // Only a failure to build the arrays turns "result" to false, and the reply may then
            // hold grantedPermissions without deniedPermissions.
            ret.put("result", false);
            ret.put("resultMsg", "JSArray 解析失败");
        }
        call.resolve(ret);
    }

    /**
     * 打开系统应用设置界面
     * */
    @PluginMethod()
    public void openAppSettings(final PluginCall call) {
        // Resolves true once openAppSettings returns. It does not wait for the user to leave the
        // settings screen, and it reports nothing about what they changed.
        PermissionManager.getInstance().openAppSettings();
        JSObject ret = new JSObject();
        ret.put("result", true);
        call.resolve(ret);
    }

    /**
     * 获取flutter assets 内的 配置文件
     * */
    @PluginMethod()
    public void getAssetsConfig(final PluginCall call) {
        JSObject ret = new JSObject();
        // Reads one fixed asset path. The "result" value is a single-line JSON string, or null
        // when the asset cannot be read.
        ret.put("result", YzxCapacitorThirdPartyPlugin.getAssetFileJson(getContext(), "flutter_assets/assets/data/config.json"));
        call.resolve(ret);
    }


    /**
     * 获取flutter assets 内的 配置文件 在指定路径
     * */
    @PluginMethod()
    public void getAssetsConfigFileInPath(final PluginCall call) {
        String path = call.getString("path");
        // Only a null path is rejected. An empty or nonexistent path reaches getAssetFileJson,
        // which then yields a null result.
        if (path == null) {
            call.errorCallback("path 为null");
            return;
        }
        JSObject ret = new JSObject();
        ret.put("result", YzxCapacitorThirdPartyPlugin.getAssetFileJson(getContext(), path));
        call.resolve(ret);
    }


    /**
     * 获取已安装的非系统应用包名
     * */
    @PluginMethod()
    public void getAllInstalledPackages(final PluginCall call) {
        JSObject ret = new JSObject();
        String[] result = getInstalledPackages(getContext());
        try {
            ret.put("result", new JSArray(result));
        } catch (JSONException e) {
            // When the array cannot be built, the reply carries a null "result" instead of failing
            // the call.
            ret.put("result", null);
        }
        call.resolve(ret);
    }

    /**
     * The flags argument 0 requests only basic PackageInfo. Because of Android's package
     * visibility rules, the returned list can be smaller than what is actually installed.
     */
    public static String[] getInstalledPackages(Context context) {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packageList = pm.getInstalledPackages(0);
        List<String> packageNames = new ArrayList<>();
        for (PackageInfo packageInfo : packageList) {
            // 过滤掉系统应用
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                // Keeps a package only when its FLAG_SYSTEM bit is clear, so updated or
                // preinstalled system apps are excluded along with core ones.
                packageNames.add(packageInfo.packageName);
            }
        }
        return packageNames.toArray(new String[0]);
    }

    /**
     * 获取 模拟器状态
     * */
    @PluginMethod()
    public void getEmulatorStatus(final PluginCall call) {
        JSObject ret = new JSObject();
        // Three separate checks run one after another, and each one's answer is returned under its
        // own key, so the web side can weigh them independently.
        boolean isEmulator = EmulatorPlugin.getInstance().isEmulator();
        boolean isRunOnEmulator = EmulatorPlugin.getInstance().isRunOnEmulator();
        boolean isEmulatorFromAll = EmulatorPlugin.getInstance().isEmulatorFromAll();
        ret.put("isEmulator", isEmulator);
        ret.put("isRunOnEmulator", isRunOnEmulator);
        ret.put("isEmulatorFromAll", isEmulatorFromAll);
        call.resolve(ret);
    }

    /**
     * 获取 设备信息
     * */
    @PluginMethod()
    public void getDeviceInfo(final PluginCall call) {
        JSObject ret = new JSObject();
        // Copies every top-level key of the device-info object into the reply. A key whose value
        // cannot be read is logged and left out, and the rest are still returned.
        JSONObject info = EmulatorPlugin.getInstance().getDeviceInfo();
        Iterator<String> keys = info.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            try {
                ret.put(key, info.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        call.resolve(ret);
    }


    /**
     * 获取屏幕安全区域
     */
    @PluginMethod()
    public void getSafeAreaInsets(final PluginCall call) {
        // Window insets are read from the decor view, so the work is posted to the UI thread; the
        // call resolves from there.
        getActivity().runOnUiThread(() -> {
            try {
                // 获取窗口根Insets
                View decorView = getActivity().getWindow().getDecorView();
                // The root insets can be null, for instance before the decor view is attached.
                // Every inset below then falls back to Insets.NONE, which is all zeros.
                WindowInsetsCompat insetsCompat = ViewCompat.getRootWindowInsets(decorView);

                // 获取系统栏和刘海屏信息
                Insets systemBarsInsets = insetsCompat == null ? Insets.NONE :
                        insetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());

                Insets displayCutoutInsets = insetsCompat == null ? Insets.NONE :
                        insetsCompat.getInsets(WindowInsetsCompat.Type.displayCutout());

                // 获取底部可触控元素信息（用于导航栏）
                Insets tappableElementInsets = insetsCompat == null ? Insets.NONE :
                        insetsCompat.getInsets(WindowInsetsCompat.Type.tappableElement());

                // 转换DP单位
                float density = getContext().getResources().getDisplayMetrics().density;

                // 计算各边安全区域
                int statusBarHeightGlobal = getSystemDimensionPixelSize("status_bar_height");
                // The top edge takes the largest of the status bar dimension resource, the system
                // bar inset and the cutout inset. For example, 72 px, 72 px and 96 px give 96 px.
                int top = Math.max(statusBarHeightGlobal,
                        Math.max(systemBarsInsets.top, displayCutoutInsets.top));
                // The bottom edge ignores cutouts and takes the larger of the system bar and
                // tappable element insets.
                int bottom = Math.max(systemBarsInsets.bottom, tappableElementInsets.bottom);
                int left = Math.max(systemBarsInsets.left, displayCutoutInsets.left);
                int right = Math.max(systemBarsInsets.right, displayCutoutInsets.right);

                // 构建返回结果
                JSObject result = new JSObject();
                // Pixels are converted to dp and rounded. For example, 96 px at density 3.0 gives
                // 32, and 130 px at 2.75 gives round(47.27) = 47.
                result.put("top", Math.round(top / density));
                result.put("bottom", Math.round(bottom / density));
                result.put("left", Math.round(left / density));
                result.put("right", Math.round(right / density));
                // statusBarHeight reports the resource value alone, so it can be smaller than
                // "top" on devices whose cutout is taller than the status bar.
                result.put("statusBarHeight", Math.round(statusBarHeightGlobal / density));

                // 导航栏高度取底部安全区域
                result.put("navigationBarHeight", Math.round(bottom / density));

                call.resolve(result);
            } catch (Exception e) {
                // Any exception during the read, such as a missing window, rejects the call
                // instead of leaving it pending.
                call.reject("Failed to get safe area insets", e);
            }
        });
    }

    /**
     * 获取系统尺寸资源，不存在时返回0
     */
    private int getSystemDimensionPixelSize(String resourceName) {
        // Looks up the dimension by name in the platform "android" package. getIdentifier returns
        // 0 when no such resource exists.
        int resourceId = getContext().getResources()
                .getIdentifier(resourceName, "dimen", "android");
        // Returns 0 for an unknown resource name instead of throwing Resources.NotFoundException.
        return resourceId == 0 ? 0 : getContext().getResources()
                .getDimensionPixelSize(resourceId);
    }


    /**
     * 一键登录 初始化
     */
    @PluginMethod()
    public void loginAuthNumberInit(final PluginCall call) {
        // Full initialization; preInit in load() has already installed the channel that relays
        // one-tap login events to JavaScript.
        AuthNumberLogin.getInstance().init(new MethodCall("loginAuthNumberInit", call), new DefaultThirdResult("loginAuthNumberInit", call));
    }

    /**
     * 一键登录
     */
    @PluginMethod()
    public void loginAuthNumberLogin(final PluginCall call) {
        AuthNumberLogin.getInstance().login(new MethodCall("loginAuthNumberLogin", call), new DefaultThirdResult("loginAuthNumberLogin", call));
    }

    /**
     * 一键登录 关闭登录页面
     */
    @PluginMethod()
    public void loginAuthNumberQuitLogin(final PluginCall call) {
        // Asks AuthNumberLogin to close its login page, with the outcome reported through the
        // DefaultThirdResult.
        AuthNumberLogin.getInstance().quitLoginPage(new MethodCall("loginAuthNumberQuitLogin", call), new DefaultThirdResult("loginAuthNumberQuitLogin", call));
    }


    @Override
    protected void handleOnStart() {
        super.handleOnStart();
    }

    @Override
    protected void handleOnPause() {
        // Forwards the pause to TFunAnalytics after Capacitor's own handling.
        super.handleOnPause();
        //神策
        TFunAnalytics.getInstance().onPause();
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        //神策
        TFunAnalytics.getInstance().onResume();
    }

    /**
     * Being static, this method depends on an external caller. It hands the same permission result
     * to both TFunAnalytics and DeviceCalendarPlugin, and each one decides from requestCode
     * whether the result is its own.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //神策
        TFunAnalytics.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        //日历
        DeviceCalendarPlugin.Companion.getInstance().handleOnRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Static like the method above; only TencentKitPlugin receives activity results through it.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        TencentKitPlugin.getInstance().handleOnActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void handleOnDestroy() {
        // Tears down the singletons set up in load(), including the install-status receiver
        // registered there, so a later load() starts from a fresh registration.
        super.handleOnDestroy();
        //微信
        TFunWeChat.getInstance().handleOnDestroy();
        //QQ
        TencentKitPlugin.getInstance().handleOnDestroy();
        //极光推送
        JPushPlugin.getInstance().handleOnDestroy();
        //日历
        DeviceCalendarPlugin.Companion.getInstance().handleOnDestroy();
        // 安装
        InstallStatusListener.getInstance().unregisterInstallStatusListener();
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        // Hands intents delivered to the running activity to TFunWeChat after Capacitor's own
        // handling.
        TFunWeChat.getInstance().handleOnNewIntent(intent);
    }

    @Override
    protected void handleOnConfigurationChanged(Configuration newConfig) {
        super.handleOnConfigurationChanged(newConfig);
        // Passes the current activity with the new configuration, so TFunWeChat can react to the
        // change.
        TFunWeChat.getInstance().handleOnConfigurationChanged(getActivity(), newConfig);
    }

    /**
     * Reads an asset as UTF-8, trims each line and joins the lines with no separator. For example,
     * "{\n  \"a\": 1\n}" becomes "{\"a\": 1}". Returns null when the asset cannot be opened or
     * read.
     */
    public static String getAssetFileJson(Context context, String name) {
        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();
        // 1.获取assets资源管理器
        AssetManager assetManager = context.getAssets();
        try {
            // 2.通过管理器打开文件并读取
            reader = new BufferedReader(new InputStreamReader(
                    assetManager.open(name), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                // Trimming removes indentation and any leading or trailing spaces inside values
                // split across lines, and no newline is put back between the joined lines.
                builder.append(line.trim());
            }
            return builder.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the reader also closes the asset stream under it.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after an IOException, once the reader, if one was opened, has been closed.
        return null;
    }

    // ==================== 支付对话框 ====================

    /**
     * 显示原生支付对话框
     */
    @PluginMethod()
    public void showPaymentDialog(final PluginCall call) {
        // payUrl is required, while refererUrl may be null and is passed on as null.
        String payUrl = call.getString("payUrl");
        String refererUrl = call.getString("refererUrl");
        if (payUrl == null) {
            call.errorCallback("payUrl 为null");
            return;
        }
        // The dialog is shown on the UI thread; the DefaultThirdResult created inside settles the
        // call when the payment flow reports back.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PaymentDialogManager.getInstance().showPaymentDialog(getActivity(), payUrl, refererUrl, new DefaultThirdResult("showPaymentDialog", call));
            }
        });
    }

    /**
     * 根据包名类名启动Activity
     */
    @PluginMethod()
    public void startActivity(final PluginCall call) {
        // The target activity is given by an explicit package and class name, and the optional
        // "data" string is attached as the intent URI.
        String packageName = call.getString("packageName");
        String className = call.getString("className");
        String data = call.getString("data");

        Intent intent = new Intent();
        ComponentName comp = new ComponentName(packageName, className);
        intent.setComponent(comp);
        // Starts the target in a new task, so it does not stack on top of the bridge activity's
        // own back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (data != null) {
            intent.setData(Uri.parse(data));
        }
        try {
            getActivity().startActivity(intent);
        } catch (Exception e ) {
            e.printStackTrace();
            JSObject ret = new JSObject();
            ret.put("success", false);
            call.resolve(ret);
            return;
        }
        JSObject ret = new JSObject();
        ret.put("success", true);
        call.resolve(ret);
    }

}
