/*
 * Checks WeChat registration, login, share and open through the YzxCapacitorThirdParty plugin. The
 * OpenSDK compares the signature of com.tencent.mm with a certificate held inside the SDK. The
 * login test therefore reads that certificate by reflection and installs a package signed with it,
 * while the second test installs one signed otherwise and expects WX_NOT_INSTALLED. The login
 * reply is built as a WeChat message and passes through WXEntryActivity to MainActivity as a new
 * intent.
 */
package com.lanlevio.capacitor.third.party.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.getcapacitor.JSObject;
import com.lanlevio.tfun.box.AppHost;
import com.lanlevio.tfun.box.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.NoServiceWorkers.class)
public class WeChatTest {

    private static final String PLUGIN = "YzxCapacitorThirdParty";

    @Test
    public void logsInThroughWeChatAndItsReplyReachesJs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Signed as WeChat is: with the certificate that the OpenSDK checks for.
        Field certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        certificate.setAccessible(true);
        weChat.signatures = new Signature[]{new Signature((String) certificate.get(null))};
        shadowOf(app.getPackageManager()).installPackage(weChat);
        AppHost host = AppHost.start();
        List<AppHost.Answer> events = host.listen(PLUGIN, "WeChatCallBack");

        assertTrue(host.call(PLUGIN, "wxRegisterApp", new JSObject().put("wxAppId", "wx0123456789")).data.getBoolean("result"));
        // Activities started so far are cleared, so the next started activity is the one
        // loginWechat launches.
        shadowOf(app).clearNextStartedActivities();
        assertTrue(host.call(PLUGIN, "loginWechat", new JSObject().put("state", "s-7")).data.getBoolean("result"));
        assertEquals("com.tencent.mm", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        // WeChat's reply: to WXEntryActivity, handed on to MainActivity as a new intent.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "auth-code-1";
        resp.state = "s-7";
        Bundle bundle = new Bundle();
        // toBundle writes the response fields in the SDK's bundle form; the token entry is added
        // alongside them.
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        // send starts an activity on the application, addressed to WXEntryActivity by
        // targetPkgName and targetClassName; Robolectric records that intent instead of launching
        // anything.
        MMessageActV2.send(app, args);
        Intent reply = shadowOf(app).getNextStartedActivity();
        // WXEntryActivity is built from the recorded intent and created, and the intent it starts
        // in turn is delivered to the running MainActivity through the controller's newIntent.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, reply).create().get();
        host.controller.newIntent(shadowOf(entry).getNextStartedActivity());

        // The reply arrives as the listener's first event, carrying the code from the response.
        JSObject event = events.get(0).data;
        assertEquals("onAuthResp", event.getString("method"));
        assertEquals("auth-code-1", event.getJSObject("arguments").getString("code"));
    }

    @Test
    public void shareAndOpenAnswerErrorsWithoutWeChat() throws Exception {
        // An app that only calls itself WeChat, signed by another certificate.
        PackageInfo impostor = new PackageInfo();
        impostor.packageName = "com.tencent.mm";
        // This signature is not the OpenSDK's certificate, so the package does not pass as WeChat.
        impostor.signatures = new Signature[]{new Signature("30820101")};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(impostor);
        AppHost host = AppHost.start();
        host.call(PLUGIN, "wxRegisterApp", new JSObject().put("wxAppId", "wx0123456789"));
        assertEquals("WX_NOT_INSTALLED", host.call(PLUGIN, "shareWx",
                new JSObject().put("method", "shareText").put("text", "hi")).code);
        assertEquals("WX_NOT_INSTALLED", host.call(PLUGIN, "wxOpenWxApp", null).code);
        // With no wxAppId the register call is rejected with INVALID_APP_ID.
        assertEquals("INVALID_APP_ID", host.call(PLUGIN, "wxRegisterApp", null).code);
    }
}
