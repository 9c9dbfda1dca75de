/*
 * Checks the QQ login and share paths of the YzxCapacitorThirdParty plugin under Robolectric. In
 * the login test, a package named com.tencent.mobileqq is placed in the shadow package manager
 * before the app starts, and the activity QQ is started for is answered first with an OK result
 * and then with a cancel. The share test leaves QQ out and expects the error answer.
 */
package com.lanlevio.capacitor.third.party.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.getcapacitor.JSObject;
import com.lanlevio.tfun.box.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.NoServiceWorkers.class)
public class QQTest {

    private static final String PLUGIN = "YzxCapacitorThirdParty";

    @Test
    public void logsInThroughQQAndItsRepliesReachJs() throws Exception {
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        // The package is installed before AppHost.start, so it is already in place when
        // MainActivity and the plugin first run.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(qq);
        AppHost host = AppHost.start();
        List<AppHost.Answer> events = host.listen(PLUGIN, "QQCallBack");
        host.call(PLUGIN, "qqRegisterApp", new JSObject().put("appId", "1101234567"));

        assertTrue(host.call(PLUGIN, "loginQQ", null).data.getBoolean("result"));
        // loginQQ starts QQ for a result; the request is read back from the activity's shadow so
        // it can be answered.
        ShadowActivity.IntentForResult request = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals("com.tencent.mobileqq", request.intent.getPackage());
        // QQ's reply comes back as the activity result, forwarded by MainActivity.
        shadowOf(host.activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("response", "{\"openid\":\"OPEN-1\",\"access_token\":\"T-1\"}"));
        assertEquals("onComplete", events.get(0).data.getString("method"));
        assertEquals("OPEN-1", events.get(0).data.getJSObject("arguments").getJSObject("response").getString("openid"));

        // The second login's own answer is not read; only its cancelled result, which arrives as
        // the listener's second event, is checked.
        host.call(PLUGIN, "loginQQ", null);
        shadowOf(host.activity).receiveResult(shadowOf(host.activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals("onCancel", events.get(1).data.getString("method"));
    }

    @Test
    public void shareWithoutQQAnswersTheError() throws Exception {
        AppHost host = AppHost.start();
        JSObject share = new JSObject().put("method", "shareWebPage").put("title", "T").put("targetUrl", "https://example.org");
        host.call(PLUGIN, "qqRegisterApp", new JSObject().put("appId", "1101234567"));
        AppHost.Answer answer = host.call(PLUGIN, "shareQQ", share);
        // The rejection carries its code as the string -6, with a message naming the missing app.
        assertEquals("-6", answer.code);
        assertEquals("QQ is not installed", answer.error);
    }
}
