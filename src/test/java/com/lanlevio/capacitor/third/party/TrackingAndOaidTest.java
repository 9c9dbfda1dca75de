/*
 * Runs the third-party plugin inside a Robolectric host. One test checks that tracking calls are
 * recorded as log lines with the expected action names and JSON payloads. The other checks that
 * the OAID is read live from Settings.Global and that, once consent is stored and the application
 * is initialised, a pre-fetched value is returned.
 */
package com.lanlevio.capacitor.third.party;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.lanlevio.capacitor.third.party.plugin.oaid.OaidGet;
import com.lanlevio.tfun.box.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.NoServiceWorkers.class)
public class TrackingAndOaidTest {

    private static final String PLUGIN = "YzxCapacitorThirdParty";

    /**
     * Messages for one tag in log order, or an empty list when the tag has none.
     */
    private static List<String> recorded(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
        return messages;
    }

    @Test
    public void tracksThroughTheConfiguredChannel() {
        AppHost host = AppHost.start();
        // Tracking is initialised before the channel and version queries and the events below.
        host.call(PLUGIN, "trackInit", null);
        assertEquals("baidu", host.call(PLUGIN, "trackGetAnalyticsChannel", null).data.getString("analyticsChannel"));
        assertEquals("0", host.call(PLUGIN, "trackGetAnalyticsVersion", null).data.getString("analyticsVersion"));

        host.call(PLUGIN, "trackLogin", new JSObject().put("userID", "u-1"));
        // In the recorded payload, orderID appears as order_id, while money keeps the numeric
        // value 1999 unquoted.
        host.call(PLUGIN, "trackPayRequest", new JSObject().put("orderID", "o-9").put("product", "p-3")
                .put("money", 1999).put("type", "gem"));
        List<String> actions = recorded("BaiduAction");
        // The full list is the failure message, so a mismatch shows every recorded line.
        assertTrue(actions.toString(), actions.contains("logAction LOGIN {\"userID\":\"u-1\"}"));
        assertTrue(actions.toString(), actions.contains(
                "logAction COMPLETE_ORDER {\"order_id\":\"o-9\",\"product\":\"p-3\",\"money\":1999,\"type\":\"gem\"}"));
    }

    @Test
    public void getsTheOaidLiveOrPreFetched() {
        Application app = RuntimeEnvironment.getApplication();
        AppHost host = AppHost.start();
        // A device without OAID: "" (the service reports unsupported).
        assertEquals("", host.call(PLUGIN, "getOaid", null).data.getString("oaid"));

        // In this environment the live lookup reads the "oaid" key of Settings.Global.
        Settings.Global.putString(app.getContentResolver(), "oaid", "0a1b2c3d");
        assertEquals("0a1b2c3d", host.call(PLUGIN, "getOaid", null).data.getString("oaid"));

        // Consent stored, then the next start pre-fetches it: answered without a live lookup.
        OaidGet.getInstance().agreePrivate(app);
        YzxCapacitorThirdPartyPlugin.initApplication(app);
        // Clearing the key after initApplication means that a matching answer can only come from
        // the value fetched at start.
        Settings.Global.putString(app.getContentResolver(), "oaid", null);
        assertEquals("0a1b2c3d", host.call(PLUGIN, "getOaid", null).data.getString("oaid"));
    }
}
