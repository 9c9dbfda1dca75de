/*
 * Covers device-level plugin methods in a Robolectric host. Build values are switched to decide
 * emulator detection, and package broadcasts become InstallStatusCallBack events. Runtime
 * permission requests are answered through the shadow activity, and the install-sources permission
 * is requested first. Further tests read assets, list non-system apps, report insets, start
 * activities and run the payment dialog. The dialog is driven by clicking its close button or by
 * feeding URLs to its page's WebViewClient.
 */
package com.lanlevio.capacitor.third.party.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.lanlevio.tfun.box.AppHost;
import com.lanlevio.tfun.box.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.NoServiceWorkers.class)
public class DeviceJobsTest {

    private static final String PLUGIN = "YzxCapacitorThirdParty";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Registers a minimal package with the shadow package manager; passing FLAG_SYSTEM marks it as
     * a system app.
     */
    private void install(String packageName, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void reportsEmulatorSignsAndDeviceInfo() throws Exception {
        // An emulator-style fingerprint and hardware must set all three emulator flags.
        ShadowBuild.setFingerprint("generic/sdk_gphone64_arm64/emu64a:14/UE1A/1:userdebug/dev-keys");
        ShadowBuild.setHardware("ranchu");
        AppHost host = AppHost.start();
        JSObject emulator = host.call(PLUGIN, "getEmulatorStatus", null).data;
        assertTrue(emulator.getBoolean("isEmulator") && emulator.getBoolean("isRunOnEmulator") && emulator.getBoolean("isEmulatorFromAll"));

        // After switching to a device-style fingerprint, hardware, model and product, all three
        // flags must be false.
        ShadowBuild.setFingerprint("Xiaomi/cupid/cupid:13/TKQ1/V14:user/release-keys");
        ShadowBuild.setHardware("qcom");
        ShadowBuild.setModel("2201123C");
        ShadowBuild.setProduct("cupid");
        JSObject phone = host.call(PLUGIN, "getEmulatorStatus", null).data;
        assertFalse(phone.getBoolean("isEmulator") || phone.getBoolean("isRunOnEmulator") || phone.getBoolean("isEmulatorFromAll"));

        JSObject info = host.call(PLUGIN, "getDeviceInfo", null).data;
        assertEquals("2201123C", info.getString("model"));
        assertEquals(35, info.getInt("sdkInt"));
        // The test requires at least one ABI in the reported list.
        assertTrue(info.getJSONArray("abis").length() > 0);
    }

    @Test
    public void sendsInstallStatusEvents() throws Exception {
        AppHost host = AppHost.start();
        // Collects InstallStatusCallBack events in arrival order.
        List<AppHost.Answer> events = host.listen(PLUGIN, "InstallStatusCallBack");
        Uri game = Uri.parse("package:com.example.game");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, game));
        // Four broadcasts yield only three events, in the order added, replaced, removed, so one
        // of the two update broadcasts produces none.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, game).putExtra(Intent.EXTRA_REPLACING, true));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, game));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, game));
        // Runs queued main-looper work so the receiver has delivered before the count is checked.
        AppHost.idle();
        assertEquals(3, events.size());
        String[] statuses = {"added", "replaced", "removed"};
        for (int i = 0; i < 3; i++) {
            JSObject arguments = events.get(i).data.getJSObject("arguments");
            assertEquals("com.example.game", arguments.getString("packageName"));
            assertEquals(statuses[i], arguments.getString("status"));
        }
    }

    @Test
    public void asksChecksAndOpensPermissionSettings() throws Exception {
        AppHost host = AppHost.start();
        JSObject asked = new JSObject().put("permissions", new JSArray().put(Manifest.permission.CAMERA).put(Manifest.permission.RECORD_AUDIO));
        List<AppHost.Answer> answers = host.send(PLUGIN, "requestYzxPermissions", asked);
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        // Only CAMERA is granted, matching the GRANTED, DENIED reply below, so the result is false
        // and only RECORD_AUDIO is listed as denied.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertFalse(answers.get(0).data.getBoolean("result"));
        assertEquals("[\"android.permission.RECORD_AUDIO\"]", answers.get(0).data.getJSONArray("deniedPermissions").toString());

        // The same list is split by current state into granted and denied.
        JSObject has = host.call(PLUGIN, "hasYzxPermissions", asked).data;
        assertEquals("[\"android.permission.CAMERA\"]", has.getJSONArray("grantedPermissions").toString());
        assertEquals("[\"android.permission.RECORD_AUDIO\"]", has.getJSONArray("deniedPermissions").toString());

        host.call(PLUGIN, "openAppSettings", null);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void asksForTheInstallPermissionBeforeRuntimePermissions() throws Exception {
        AppHost host = AppHost.start();
        JSObject asked = new JSObject().put("permissions", new JSArray().put(Manifest.permission.REQUEST_INSTALL_PACKAGES).put(Manifest.permission.CAMERA));
        List<AppHost.Answer> answers = host.send(PLUGIN, "requestYzxPermissions", asked);
        // When the install permission is asked for, the unknown-sources settings screen opens
        // first and no runtime request is made yet.
        Intent settings = shadowOf(host.activity).peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertNull(shadowOf(host.activity).getLastRequestedPermission());

        // The reply is RESULT_CANCELED, yet the flow goes on because the package manager now
        // allows installs.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(host.activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        AppHost.idle();
        // Still unanswered: the call waits for the runtime result that follows.
        assertTrue(answers.toString(), answers.isEmpty());
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        // Only CAMERA remains in the runtime request; the install permission is not part of it.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, answers.size());
        assertTrue(answers.get(0).data.getBoolean("result"));
    }

    @Test
    public void readsAssetsAndListsUserApps() throws Exception {
        install("com.example.user", 0);
        // The system-flagged package must be left out of getAllInstalledPackages while the user
        // package is listed.
        install("com.example.system", ApplicationInfo.FLAG_SYSTEM);
        AppHost host = AppHost.start();
        assertTrue(host.call(PLUGIN, "getAssetsConfig", null).data.getString("result").contains("\"appName\": \"TFun Box\""));
        assertTrue(host.call(PLUGIN, "getAssetsConfigFileInPath", new JSObject().put("path", "capacitor.config.json"))
                .data.getString("result").contains("\"WebUpdater\""));
        // A missing asset still resolves, but without a "result" key.
        assertFalse(host.call(PLUGIN, "getAssetsConfigFileInPath", new JSObject().put("path", "missing.json")).data.has("result"));

        String packages = host.call(PLUGIN, "getAllInstalledPackages", null).data.getJSONArray("result").toString();
        assertTrue(packages, packages.contains("com.example.user"));
        assertFalse(packages, packages.contains("com.example.system"));
    }

    @Test
    public void answersSafeAreaAndStartsActivities() throws Exception {
        AppHost host = AppHost.start();
        JSObject insets = host.call(PLUGIN, "getSafeAreaInsets", null).data;
        // The top inset is at least the status bar height, and navigationBarHeight is present.
        assertTrue(insets.toString(), insets.getInt("top") >= insets.getInt("statusBarHeight") && insets.has("navigationBarHeight"));

        // With activity checking on, starting an intent that nothing resolves fails, so the
        // unknown package below reports success false.
        shadowOf(app).checkActivities(true);
        assertTrue(host.call(PLUGIN, "startActivity", new JSObject().put("packageName", app.getPackageName())
                .put("className", MainActivity.class.getName()).put("data", "tfun://home")).data.getBoolean("success"));
        assertTrue(host.call(PLUGIN, "startActivity", new JSObject().put("packageName", app.getPackageName())
                .put("className", MainActivity.class.getName())).data.getBoolean("success"));
        assertFalse(host.call(PLUGIN, "startActivity", new JSObject().put("packageName", "com.example.none")
                .put("className", "com.example.none.Main").put("data", "tfun://home")).data.getBoolean("success"));
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * match of the type, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Opens the dialog; the payment page then navigates to url; the call's answer. */
    private JSObject pay(AppHost host, String url) {
        List<AppHost.Answer> answers = host.send(PLUGIN, "showPaymentDialog", new JSObject().put("payUrl", "https://pay.example/h5"));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        if (url == null) {
            find(dialog, ImageButton.class).performClick();
        } else {
            WebView page = find(dialog, WebView.class);
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
        }
        return answers.get(0).data;
    }

    @Test
    public void paymentDialogSendsTheWeChatPageOrFailsOrCloses() throws Exception {
        AppHost host = AppHost.start();
        // Without the target app installed, the payment URL answers resultState 1.
        assertEquals(1, pay(host, "weixin://wap/pay?prepayid=1").getInt("resultState"));

        install("com.tencent.mm", 0);
        // Drops earlier start records so the next check sees the activity this payment started.
        shadowOf(app).clearNextStartedActivities();
        // Once the package is installed, the URL is launched as an activity with its own scheme,
        // and the answer is resultState 0.
        assertEquals(0, pay(host, "weixin://wap/pay?prepayid=2").getInt("resultState"));
        assertEquals("weixin", shadowOf(app).getNextStartedActivity().getData().getScheme());

        // Closing the dialog answers resultState 2; a call without payUrl is rejected with the
        // plugin's message.
        assertEquals(2, pay(host, null).getInt("resultState"));
        assertEquals("payUrl 为null", host.call(PLUGIN, "showPaymentDialog", null).error);
    }
}
