/*
 * Initialises the third-party plugin with the application as soon as the process starts.
 */
package com.lanlevio.tfun.box;

import android.app.Application;

import com.lanlevio.capacitor.third.party.YzxCapacitorThirdPartyPlugin;

public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        YzxCapacitorThirdPartyPlugin.initApplication(this);
    }
}
