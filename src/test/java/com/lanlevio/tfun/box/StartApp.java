package com.lanlevio.tfun.box;

import com.getcapacitor.Bridge;
import com.getcapacitor.PluginHandle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app in its host, as the README says: {@code mvn -q test -Dtest=StartApp}. Robolectric
 * launches MainActivity as Android's launcher would; this prints the plugins the bridge loaded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.NoServiceWorkers.class)
public class StartApp {

    @Test
    public void start() {
        Bridge bridge = AppHost.start().activity.getBridge();
        System.out.println("Started " + bridge.getActivity().getClass().getName() + ", serving " + bridge.getLocalUrl());
        for (String name : new String[]{"YzxCapacitorThirdParty", "WebUpdater"}) {
            PluginHandle handle = bridge.getPlugin(name);
            System.out.println("Plugin loaded: " + name + " -> " + handle.getInstance().getClass().getName()
                    + " " + handle.getMethods().size() + " methods");
        }
    }
}
