/*
 * Exposes web-bundle updating to the JavaScript side through Capacitor plugin methods. Every
 * method runs its body through answer, which builds a fresh WebUpdateManager from the app config
 * and resolves with the filled result object, or rejects with the exception's code. activate
 * points the bridge at the installed bundle and arms a main-looper timer that rolls that version
 * back. The timer is cancelled only when confirm, rollback or resetToBuiltin succeeds, or when a
 * later activate replaces it. The handler and the one pending timeout are the only state the
 * methods share.
 */
package com.lanlevio.tfun.box.webupdate;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

/**
 * JS side of the Web update: status, download and install, activate, confirm, rollback, reset to
 * the built-in assets and clean up. The public key and the mock server come from
 * capacitor.config.json's plugins.WebUpdater.
 */
@CapacitorPlugin(name = "WebUpdater")
public class WebUpdaterPlugin extends Plugin {

    private static final String TAG = "WebUpdater";
    /** Capacitor's built-in web assets. */
    private static final String BUILTIN_ASSET_PATH = "public";

    /**
     * One main-looper handler both posts and removes the timeout, so the rollback runs on the main
     * thread and removeCallbacks can find the runnable it posted.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * At most one armed rollback exists; null means none is armed.
     */
    private Runnable pendingTimeout;

    /**
     * Body of a plugin method: it fills ret for the resolve, and a WebUpdateException it throws
     * becomes the rejection.
     */
    private interface Job {
        void run(WebUpdateManager manager, JSObject ret) throws WebUpdateException;
    }

    /**
     * Built anew on every call, so the key and mock server URL are read from config each time; a
     * WebUpdateException from building it also falls inside answer's try.
     */
    private WebUpdateManager manager() throws WebUpdateException {
        return new WebUpdateManager(
                getContext(),
                WebUpdateConfig.readPublicKeyPem(getContext()),
                WebUpdateConfig.readMockServerUrl(getContext())
        );
    }

    /**
     * Resolves only when the job returns normally; only WebUpdateException is turned into a
     * rejection.
     */
    private void answer(PluginCall call, Job job) {
        try {
            JSObject ret = new JSObject();
            job.run(manager(), ret);
            call.resolve(ret);
        } catch (WebUpdateException error) {
            // The exception's code, such as NO_PENDING_UPDATE or INVALID_ARGUMENT, reaches JS as
            // the rejection code.
            call.reject(error.getMessage(), error.getCode(), error);
        }
    }

    @PluginMethod()
    public void getStatus(PluginCall call) {
        answer(call, (manager, ret) -> {
            WebUpdateManager.Status status = manager.getStatus();
            ret.put("nativeVersionCode", status.nativeVersionCode);
            ret.put("publicKeyConfigured", status.publicKeyConfigured);
            ret.put("mockServerUrl", status.mockServerUrl);
            ret.put("stableVersion", status.state.stableVersion);
            ret.put("previousStableVersion", status.state.previousStableVersion);
            ret.put("pendingVersion", status.state.pendingVersion);
            // Both lists are wrapped in JSArray so JS receives arrays rather than strings.
            ret.put("failedVersions", new JSArray(status.state.failedVersions));
            ret.put("installedVersions", new JSArray(status.installedVersions));
        });
    }

    /** Progress goes to JS as "downloadProgress" events. */
    @PluginMethod()
    public void downloadAndInstall(PluginCall call) {
        answer(call, (manager, ret) -> {
            WebUpdateManifest manifest = manager.downloadAndInstall(
                    call.getString("payload"),
                    call.getString("signature"),
                    (webVersion, done, total, percentage) -> {
                        JSObject progress = new JSObject();
                        progress.put("webVersion", webVersion);
                        progress.put("done", done);
                        progress.put("total", total);
                        progress.put("percentage", percentage);
                        // Each progress callback emits one event carrying the version and the
                        // three counters as the manager reported them.
                        notifyListeners("downloadProgress", progress);
                    }
            );
            ret.put("webVersion", manifest.webVersion);
            ret.put("mandatory", manifest.mandatory);
            ret.put("publishedAt", manifest.publishedAt);
            ret.put("releaseNotes", manifest.releaseNotes);
        });
    }

    /**
     * Serves an installed version as pending. Unless JS confirms it within
     * WebUpdateLimits.PENDING_TIMEOUT_MS, it is rolled back.
     */
    @PluginMethod()
    public void activate(PluginCall call) {
        answer(call, (manager, ret) -> {
            // A missing webVersion rejects here, before any state changes.
            int webVersion = requireVersion(call);
            // The manager switches state first; if that throws, the bridge is not moved and no
            // timer is armed.
            File bundle = manager.activatePending(webVersion);
            bridge.setServerBasePath(bundle.getPath());
            // Drops an earlier activation's timer so that only the newest version can be rolled
            // back by time.
            cancelPendingTimeout();
            pendingTimeout = () -> {
                Log.w(TAG, "Web 版本 " + webVersion + " 未在时限内确认，执行回滚");
                try {
                    // No call remains to reject, so failures are only logged; serve ignores a null
                    // result and leaves the bridge as it is.
                    serve(manager().rollbackPending(webVersion));
                } catch (WebUpdateException error) {
                    Log.e(TAG, "Web 版本回滚失败", error);
                }
            };
            handler.postDelayed(pendingTimeout, WebUpdateLimits.PENDING_TIMEOUT_MS);
            ret.put("webVersion", webVersion);
        });
    }

    @PluginMethod()
    public void confirm(PluginCall call) {
        answer(call, (manager, ret) -> {
            // The timer is cancelled only after confirmPending succeeds; if it throws, the
            // rollback stays armed.
            WebUpdateState state = manager.confirmPending(requireVersion(call));
            cancelPendingTimeout();
            ret.put("stableVersion", state.stableVersion);
        });
    }

    /** With webVersion: rolls back that pending version; without: the current one. */
    @PluginMethod()
    public void rollback(PluginCall call) {
        answer(call, (manager, ret) -> {
            // Absent means the current version is rolled back through manager.rollback instead of
            // a named pending one.
            Integer webVersion = call.getInt("webVersion");
            WebUpdateManager.SwitchResult result = webVersion == null
                    ? manager.rollback()
                    : manager.rollbackPending(webVersion);
            // A null switch from either path rejects before the timer or the bridge is touched.
            if (result == null) {
                throw new WebUpdateException("NO_PENDING_UPDATE", "当前没有等待确认的 Web 版本");
            }
            // Cancelled before switching, so the timer cannot fire a second rollback after this
            // explicit one.
            cancelPendingTimeout();
            serve(result);
            ret.put("activeVersion", result.activeVersion);
            ret.put("failedVersion", result.failedVersion);
        });
    }

    @PluginMethod()
    public void resetToBuiltin(PluginCall call) {
        answer(call, (manager, ret) -> {
            manager.resetToBuiltin();
            cancelPendingTimeout();
            // The call resolves with an empty object.
            bridge.setServerAssetPath(BUILTIN_ASSET_PATH);
        });
    }

    @PluginMethod()
    public void cleanupInactiveBundles(PluginCall call) {
        answer(call, (manager, ret) -> manager.cleanupInactiveBundles());
    }

    /** The bridge serves what the switch names, the built-in assets where it names none. */
    private void serve(WebUpdateManager.SwitchResult result) {
        // Three cases: null changes nothing; a bundle directory is served from disk; a result
        // without a directory falls back to the "public" assets.
        if (result != null && result.bundleDirectory != null) {
            bridge.setServerBasePath(result.bundleDirectory.getPath());
        } else if (result != null) {
            bridge.setServerAssetPath(BUILTIN_ASSET_PATH);
        }
    }

    /**
     * Safe to call repeatedly: a second call finds null and does nothing.
     */
    private void cancelPendingTimeout() {
        if (pendingTimeout != null) {
            handler.removeCallbacks(pendingTimeout);
            pendingTimeout = null;
        }
    }

    private static int requireVersion(PluginCall call) throws WebUpdateException {
        Integer webVersion = call.getInt("webVersion");
        if (webVersion == null) {
            throw new WebUpdateException("INVALID_ARGUMENT", "缺少 webVersion");
        }
        return webVersion;
    }
}
