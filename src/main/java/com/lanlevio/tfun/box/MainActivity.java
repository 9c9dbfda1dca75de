/*
 * Capacitor host activity: it prepares the web update runtime and registers the plugins before the
 * bridge starts. It then forwards permission and activity results to the third-party plugin and
 * releases PermissionManager when destroyed.
 */
package com.lanlevio.tfun.box;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.lanlevio.capacitor.third.party.YzxCapacitorThirdPartyPlugin;
import com.lanlevio.capacitor.third.party.utils.PermissionManager;
import com.lanlevio.tfun.box.webupdate.WebUpdateRuntime;
import com.lanlevio.tfun.box.webupdate.WebUpdaterPlugin;

public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Before the bridge is made, because it reads serverBasePath when it starts.
        WebUpdateRuntime.prepareBeforeBridge(this);
        // Plugins must be registered before super.onCreate, where Capacitor builds the bridge with
        // the registered plugin classes.
        registerPlugin(YzxCapacitorThirdPartyPlugin.class);
        registerPlugin(WebUpdaterPlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Called after super, so Capacitor's own permission handling runs first.
        YzxCapacitorThirdPartyPlugin.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PermissionManager.getInstance().onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        YzxCapacitorThirdPartyPlugin.onActivityResult(requestCode, resultCode, data);
    }
}
