/*
 * Turns system package broadcasts into onInstallStatusChanged events on the given channel, with
 * each package reported as added, replaced or removed. registerInstallStatusListener builds the
 * receiver and registers it on the application context. unregisterInstallStatusListener removes it
 * from that same context.
 */
package com.lanlevio.capacitor.third.party.plugin.package_Install_receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.lanlevio.capacitor.third.party.callback.DefaultMethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * 应用安装状态：新装、覆盖安装、卸载，以 "InstallStatusCallBack" 事件发给 JS。
 */
public class InstallStatusListener {

    private static InstallStatusListener instance;

    private Context context;
    private BroadcastReceiver receiver;

    private InstallStatusListener() {
    }

    public static InstallStatusListener getInstance() {
        if (instance == null) {
            instance = new InstallStatusListener();
        }
        return instance;
    }

    public void registerInstallStatusListener(Context context, DefaultMethodChannel channel) {
        // The application context is kept so that the receiver lives apart from any activity and
        // is unregistered on the same context.
        this.context = context.getApplicationContext();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Package broadcasts carry the package as package:name data; without that data
                // there is nothing to report.
                if (intent.getData() == null) {
                    return;
                }
                // The extra defaults to false, so a fresh install or a plain uninstall passes the
                // check below. During an update, both removed and added carry true and are
                // dropped, which leaves one replaced event.
                boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                String status;
                switch (intent.getAction()) {
                    case Intent.ACTION_PACKAGE_ADDED:
                        status = "added";
                        break;
                    case Intent.ACTION_PACKAGE_REPLACED:
                        status = "replaced";
                        break;
                    case Intent.ACTION_PACKAGE_REMOVED:
                        status = "removed";
                        break;
                    default:
                        return;
                }
                // An update also sends added and removed with EXTRA_REPLACING; replaced tells it.
                if (replacing && !status.equals("replaced")) {
                    return;
                }
                Map<String, Object> map = new HashMap<>();
                // getSchemeSpecificPart strips the package: scheme, leaving the bare package name.
                map.put("packageName", intent.getData().getSchemeSpecificPart());
                map.put("status", status);
                channel.invokeMethod("onInstallStatusChanged", map);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        // Registered as exported so that the system's package broadcasts can reach it.
        ContextCompat.registerReceiver(this.context, receiver, filter, ContextCompat.RECEIVER_EXPORTED);
    }

    public void unregisterInstallStatusListener() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            // Clearing the field makes a second unregister call do nothing.
            receiver = null;
        }
    }
}
