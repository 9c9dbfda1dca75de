/*
 * Checks three login paths through the plugin in a Robolectric host. A device token is validated,
 * stored and read back. An app login launches the installed app and answers once the SDK's handler
 * activity is created with the reply. Number login must be initialised first; it opens its page
 * activity, and creating that page with a token sends an event and answers the call.
 */
package com.lanlevio.capacitor.third.party.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;

import com.getcapacitor.JSObject;
import com.gateway.numberauth.NumberAuthActivity;
import com.kwai.auth.KwaiHandlerActivity;
import com.lanlevio.tfun.box.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.NoServiceWorkers.class)
public class LoginTest {

    private static final String PLUGIN = "YzxCapacitorThirdParty";

    @Test
    public void storesTheTokenAndLogsInWithIt() throws Exception {
        AppHost host = AppHost.start();
        // Before any token is stored, the read is rejected with NO_TOKEN.
        assertEquals("NO_TOKEN", host.call(PLUGIN, "loginToken", null).code);
        // A string that is not a JSON object is rejected with INVALID_TOKEN; the next line stores
        // a valid one whose token field is read back.
        assertEquals("INVALID_TOKEN", host.call(PLUGIN, "loginUpdateDeviceToken", new JSObject().put("tokenData", "abc")).code);
        host.call(PLUGIN, "loginUpdateDeviceToken", new JSObject().put("tokenData", "{\"token\":\"t-42\",\"uid\":7}"));
        assertEquals("t-42", host.call(PLUGIN, "loginToken", null).data.getJSObject("tokenData").getString("token"));
    }

    @Test
    public void logsInThroughKuaishou() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppHost host = AppHost.start();
        // Without the app's package installed, the login is rejected with code "-1005".
        assertEquals("-1005", host.call(PLUGIN, "loginKuaishou", null).code);

        PackageInfo kuaishou = new PackageInfo();
        kuaishou.packageName = "com.smile.gifmaker";
        // With the package installed, the call launches it and stays pending.
        shadowOf(app.getPackageManager()).installPackage(kuaishou);
        List<AppHost.Answer> answers = host.send(PLUGIN, "loginKuaishou", new JSObject().put("state", "st-1"));
        assertEquals("com.smile.gifmaker", shadowOf(app).getNextStartedActivity().getPackage());
        assertTrue(answers.isEmpty());
        // Kuaishou's reply reaches the SDK's handler activity.
        Robolectric.buildActivity(KwaiHandlerActivity.class, new Intent(app, KwaiHandlerActivity.class)
                .putExtra("code", "ks-code").putExtra("state", "st-1")).create();
        // The handler activity's code extra becomes the answer; the state sent matches the st-1
        // passed in.
        assertEquals("ks-code", answers.get(0).data.getString("code"));
    }

    @Test
    public void logsInWithTheNumberAndQuits() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The SIM is set to ready before the host starts.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
        AppHost host = AppHost.start();
        // Login before loginAuthNumberInit is rejected with NOT_INITIALIZED.
        assertEquals("NOT_INITIALIZED", host.call(PLUGIN, "loginAuthNumberLogin", null).code);
        // The listener is registered before the flow, so it catches the token event.
        List<AppHost.Answer> events = host.listen(PLUGIN, "AuthNumberLoginCallBack");
        assertTrue(host.call(PLUGIN, "loginAuthNumberInit", new JSObject().put("secretKey", "sk-1")).data.getBoolean("result"));

        List<AppHost.Answer> answers = host.send(PLUGIN, "loginAuthNumberLogin", null);
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(NumberAuthActivity.class.getName(), page.getComponent().getClassName());
        // The carrier's answer reaches the login page.
        Robolectric.buildActivity(NumberAuthActivity.class, page.putExtra("token", "carrier-token")).create();
        assertEquals("onTokenSuccess", events.get(0).data.getString("method"));
        assertEquals("carrier-token", answers.get(0).data.getString("token"));

        // Quitting the login page answers true.
        assertTrue(host.call(PLUGIN, "loginAuthNumberQuitLogin", null).data.getBoolean("result"));
    }
}
