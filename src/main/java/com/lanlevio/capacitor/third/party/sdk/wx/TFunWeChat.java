/*
 * Drives the WeChat OpenSDK: it registers the app, opens WeChat and shares, then turns WeChat's
 * callbacks into events on the channel. init stores the application context and the channel;
 * registerApp creates the API object that the other calls need, and requireApi answers the JS call
 * with an error when that object is missing or WeChat is not installed. Share calls are answered
 * as soon as the request is handed to WeChat. The real outcome comes back as an intent that
 * handleOnNewIntent passes to the API, which calls onReq or onResp here. handleOnDestroy
 * unregisters and drops the API until the next registerApp.
 */
package com.lanlevio.capacitor.third.party.sdk.wx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Base64;

import com.lanlevio.capacitor.third.party.callback.DefaultMethodChannel;
import com.lanlevio.capacitor.third.party.callback.MethodCall;
import com.lanlevio.capacitor.third.party.callback.ThirdResult;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * 微信 OpenSDK：注册、打开微信、分享，以及微信回传（经 WXEntryActivity → MainActivity 的新 intent）。
 * 回传以 "WeChatCallBack" 事件发给 JS。
 */
public class TFunWeChat implements IWXAPIEventHandler {

    private static TFunWeChat instance;

    private Context context;
    private DefaultMethodChannel channel;
    private IWXAPI api;
    /**
     * Last extMsg taken from a ShowMessageFromWX request or a mini-program response, read through
     * getExtMsg.
     */
    private String extMsg;

    private TFunWeChat() {
    }

    public static TFunWeChat getInstance() {
        if (instance == null) {
            instance = new TFunWeChat();
        }
        return instance;
    }

    public void init(Context context, DefaultMethodChannel channel) {
        // Only the application context is kept, so the singleton does not hold an activity.
        this.context = context.getApplicationContext();
        this.channel = channel;
    }

    public void registerApp(String wxAppId, ThirdResult result) {
        if (TextUtils.isEmpty(wxAppId)) {
            result.error("INVALID_APP_ID", "wxAppId is empty", null);
            return;
        }
        // The third argument asks the SDK to check the app signature.
        api = WXAPIFactory.createWXAPI(context, wxAppId, true);
        // registerApp's boolean is wrapped into the success map, so a false result is still a
        // success answer.
        result.success(ThirdResult.resultMap(api.registerApp(wxAppId)));
    }

    /**
     * The registered API, or null after an error answered through result: not registered, or
     * WeChat not installed.
     */
    public IWXAPI requireApi(ThirdResult result) {
        // Checked in order, registration first and then install; the first failure is answered
        // here, so callers return on null without answering again.
        if (api == null) {
            result.error("NOT_REGISTERED", "WeChat app is not registered, call wxRegisterApp first", null);
            return null;
        }
        if (!api.isWXAppInstalled()) {
            result.error("WX_NOT_INSTALLED", "WeChat is not installed", null);
            return null;
        }
        return api;
    }

    public void openWxApp(MethodCall call, ThirdResult result) {
        IWXAPI wxApi = requireApi(result);
        if (wxApi != null) {
            result.success(ThirdResult.resultMap(wxApi.openWXApp()));
        }
    }

    /**
     * call.method names the kind: shareText (text), shareImage (imageData, base64) or shareWebPage
     * (webpageUrl, title, description); scene 0 is a chat, 1 the timeline.
     */
    public void share(MethodCall call, ThirdResult result) {
        WXMediaMessage message = new WXMediaMessage();
        // The message is built before requireApi, so an unknown method answers notImplemented even
        // when nothing is registered.
        switch (call.method) {
            case "shareText":
                String text = call.argument("text");
                message.mediaObject = new WXTextObject(text);
                message.description = text;
                break;
            case "shareImage":
                String imageData = call.argument("imageData");
                // Decoded with Base64.DEFAULT; a missing value is passed on as null instead of
                // being decoded.
                message.mediaObject = new WXImageObject(imageData == null ? null : Base64.decode(imageData, Base64.DEFAULT));
                break;
            case "shareWebPage":
                message.mediaObject = new WXWebpageObject(call.argument("webpageUrl"));
                message.title = call.argument("title");
                message.description = call.argument("description");
                break;
            default:
                result.notImplemented();
                return;
        }
        IWXAPI wxApi = requireApi(result);
        if (wxApi == null) {
            return;
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // A per-call tag: the method name followed by the current ms, e.g. "shareImage" plus the
        // time.
        req.transaction = call.method + System.currentTimeMillis();
        req.message = message;
        Integer scene = call.argument("scene");
        // With no scene the message goes to a chat (WXSceneSession, 0); 1 picks the timeline.
        req.scene = scene == null ? SendMessageToWX.Req.WXSceneSession : scene;
        // Success here means only that sendReq accepted the request; WeChat's answer comes later
        // as onShareResp.
        result.success(ThirdResult.resultMap(wxApi.sendReq(req)));
    }

    public void handleOnNewIntent(Intent intent) {
        // Ignored before registerApp, after handleOnDestroy, and for a null intent.
        if (api != null && intent != null) {
            api.handleIntent(intent, this);
        }
    }

    /** The extMsg of the last reply that carried one, else null. */
    public String getExtMsg() {
        return extMsg;
    }

    /** The OpenSDK needs nothing on a configuration change. */
    public void handleOnConfigurationChanged(Activity activity, Configuration newConfig) {
    }

    public void handleOnDestroy() {
        if (api != null) {
            api.unregisterApp();
            api.detach();
            api = null;
        }
    }

    @Override
    public void onReq(BaseReq req) {
        Map<String, Object> map = new HashMap<>();
        map.put("type", req.getType());
        // Only a ShowMessageFromWX request with a message copies messageExt into extMsg and the
        // event; other requests send just their type.
        if (req instanceof ShowMessageFromWX.Req && ((ShowMessageFromWX.Req) req).message != null) {
            extMsg = ((ShowMessageFromWX.Req) req).message.messageExt;
            map.put("extMsg", extMsg);
        }
        send("onReq", map);
    }

    @Override
    public void onResp(BaseResp resp) {
        Map<String, Object> map = new HashMap<>();
        map.put("type", resp.getType());
        map.put("errCode", resp.errCode);
        map.put("errStr", resp.errStr);
        map.put("openId", resp.openId);
        // The event name follows the response kind: onAuthResp with the login code and state,
        // onShareResp, onLaunchMiniProgramResp with extMsg, and onResp for any other type.
        String method = "onResp";
        if (resp instanceof SendAuth.Resp) {
            SendAuth.Resp auth = (SendAuth.Resp) resp;
            method = "onAuthResp";
            map.put("code", auth.code);
            map.put("state", auth.state);
            map.put("lang", auth.lang);
            map.put("country", auth.country);
        } else if (resp instanceof SendMessageToWX.Resp) {
            method = "onShareResp";
        } else if (resp instanceof WXLaunchMiniProgram.Resp) {
            method = "onLaunchMiniProgramResp";
            // Overwrites extMsg even when the response carries none.
            extMsg = ((WXLaunchMiniProgram.Resp) resp).extMsg;
            map.put("extMsg", extMsg);
        }
        send(method, map);
    }

    private void send(String method, Map<String, Object> arguments) {
        if (channel != null) {
            channel.invokeMethod(method, arguments);
        }
    }
}
