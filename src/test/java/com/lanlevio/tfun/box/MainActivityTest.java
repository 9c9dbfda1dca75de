/*
 * Starts the app through AppHost and checks the wiring: the application is a MainApplication,
 * TFunAnalytics holds that application as its context, both bridge plugins load as their own
 * classes, and getAssetsConfig resolves with a result string.
 */
package com.lanlevio.tfun.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanlevio.capacitor.third.party.YzxCapacitorThirdPartyPlugin;
import com.lanlevio.capacitor.third.party.plugin.tracking.analytics.TFunAnalytics;
import com.lanlevio.tfun.box.webupdate.WebUpdaterPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.NoServiceWorkers.class)
public class MainActivityTest {

    @Test
    public void startsWithBothPluginsLoaded() {
        AppHost host = AppHost.start();

        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        assertEquals(RuntimeEnvironment.getApplication(), TFunAnalytics.getInstance().getContext());
        assertTrue(host.plugin("YzxCapacitorThirdParty") instanceof YzxCapacitorThirdPartyPlugin);
        assertTrue(host.plugin("WebUpdater") instanceof WebUpdaterPlugin);
        // Capacitor's JSObject.getString gives null for a missing key, so this checks that a
        // result was actually sent.
        assertNotNull(host.call("YzxCapacitorThirdParty", "getAssetsConfig", null).data.getString("result"));
    }
}
