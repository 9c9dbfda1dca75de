/*
 * Drives the JPush operations of the YzxCapacitorThirdParty plugin through AppHost, the way the
 * web page calls them, and checks both resolved data and rejection codes. The first test goes
 * through init, the registration id, stop and resume, a local notification and its clearing, and
 * the permission request. The second hands a tapped notification to JPushEventReceiver and checks
 * that MainActivity is started and that the JS listener receives the event.
 */
package com.lanlevio.capacitor.third.party.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.getcapacitor.JSObject;
import com.lanlevio.capacitor.third.party.sdk.jpush.JPushEventReceiver;
import com.lanlevio.tfun.box.AppHost;
import com.lanlevio.tfun.box.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import cn.jpush.android.api.NotificationMessage;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.NoServiceWorkers.class)
public class JPushTest {

    private static final String PLUGIN = "YzxCapacitorThirdParty";

    @Test
    public void initsAndAnswersThePushOperations() throws Exception {
        AppHost host = AppHost.start();
        // Each host.call idles the main looper before it returns, so the answer is already in when
        // data is read; a call left open would return null and fail here.
        assertTrue(host.call(PLUGIN, "initJPush", new JSObject().put("debug", true)).data.getBoolean("result"));
        // Offline the device has no registration id yet.
        assertEquals("", host.call(PLUGIN, "pushGetRegistrationID", null).data.getString("registrationID"));

        // The SDK's core service does the work; here the calls must reach the SDK and be answered.
        assertTrue(host.call(PLUGIN, "pushStopPush", null).data.getBoolean("result"));
        assertTrue(host.call(PLUGIN, "pushMethodCall", new JSObject().put("method", "resumePush")).data.getBoolean("result"));

        JSObject notification = new JSObject().put("id", 7).put("title", "T").put("content", "C")
                .put("extras", new JSObject().put("k", "v"));
        // The local notification is answered with the id it was given, 7, and the clear call below
        // names that same id.
        assertEquals(7, host.call(PLUGIN, "pushSendLocalNotification", notification).data.getInt("id"));
        assertTrue(host.call(PLUGIN, "pushClearNotification", new JSObject().put("id", 7)).data.getBoolean("result"));
        // Without an id the clear call is rejected, not resolved, so data stays null and only code
        // is read.
        assertEquals("INVALID_ARGUMENT", host.call(PLUGIN, "pushClearNotification", null).code);
        // pushMethodCall accepts resumePush but answers setAlias with UNIMPLEMENTED.
        assertEquals("UNIMPLEMENTED", host.call(PLUGIN, "pushMethodCall", new JSObject().put("method", "setAlias")).code);

        // JCore asks Android, through MainActivity, for the permissions it needs.
        assertTrue(host.call(PLUGIN, "pushRequestRequiredPermission", null).data.getBoolean("result"));
        assertTrue(Arrays.asList(shadowOf(host.activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    @Test
    public void anOpenedNotificationReachesJs() throws Exception {
        AppHost host = AppHost.start();
        // The listener is added before the event fires; each event lands in this list as an Answer
        // under the listener's callback id.
        List<AppHost.Answer> events = host.listen(PLUGIN, "JPushCallBack");
        NotificationMessage message = new NotificationMessage();
        message.msgId = "m-1";
        message.notificationTitle = "Hello";
        message.notificationExtras = "{\"page\":\"home\"}";
        // The receiver is called directly with the application context, standing in for a tap; the
        // extras are a JSON string.
        new JPushEventReceiver().onNotifyMessageOpened(RuntimeEnvironment.getApplication(), message);
        // The tap opens the app, then reaches JS.
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // events.get(0) is the first event sent to the listener.
        assertEquals("onOpenNotification", events.get(0).data.getString("method"));
        assertEquals("Hello", events.get(0).data.getJSObject("arguments").getString("title"));
    }
}
