/*
 * Sends a WeChat authorization request and answers only whether the request was sent. The
 * authorization code arrives later as an event, not in this answer.
 */
package com.lanlevio.capacitor.third.party.plugin.login.wechat;

import com.lanlevio.capacitor.third.party.callback.MethodCall;
import com.lanlevio.capacitor.third.party.callback.ThirdResult;
import com.lanlevio.capacitor.third.party.sdk.wx.TFunWeChat;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;

/**
 * 微信登录：发送授权请求；code 经回传路径以 "WeChatCallBack" 事件 onAuthResp 返回。
 */
public class TFunWeChatLogin {

    private static TFunWeChatLogin instance;

    private TFunWeChatLogin() {
    }

    public static TFunWeChatLogin getInstance() {
        if (instance == null) {
            instance = new TFunWeChatLogin();
        }
        return instance;
    }

    public void login(MethodCall call, ThirdResult result) {
        IWXAPI api = TFunWeChat.getInstance().requireApi(result);
        if (api == null) {
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        String scope = call.argument("scope");
        // The scope defaults to snsapi_userinfo; state is passed through as given.
        req.scope = scope == null ? "snsapi_userinfo" : scope;
        req.state = call.argument("state");
        // sendReq's Boolean tells only whether the request was dispatched.
        result.success(ThirdResult.resultMap(api.sendReq(req)));
    }
}
