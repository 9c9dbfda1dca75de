/*
 * Runs a startup check before the Capacitor bridge is built and decides whether the WebView loads
 * a downloaded web bundle or the resources packaged in the APK. The choice is expressed through
 * the serverBasePath entry in the CapWebViewSettings preferences: it is written with the canonical
 * directory of a verified stable bundle and removed on the other paths this method handles itself.
 * State comes from WebUpdateStore, and rollbacks go through WebUpdateManager. Any exception ends
 * with the path cleared and a fresh state recorded for the current native version code.
 */
package com.lanlevio.tfun.box.webupdate;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.security.PublicKey;

/**
 * 在 Capacitor 读取 {@code serverBasePath} 前完成热更新启动校验。
 */
public final class WebUpdateRuntime {

    private static final String TAG = "WebUpdateRuntime";

    private WebUpdateRuntime() {}

    /**
     * 准备 WebView 资源路径，并把任何不一致状态回退处理。
     *
     * <p>校验失败时删除 {@code serverBasePath}，回退到 APK 内置资源。
     */
    public static void prepareBeforeBridge(Context context) {
        // Uses the application context so the store, preferences and managers are not tied to the
        // calling component.
        final Context appContext = context.getApplicationContext();
        try {
            final WebUpdateStore store = new WebUpdateStore(appContext);
            final WebUpdateState state = store.loadState();
            final long currentNativeVersionCode =
                WebUpdateManager.readNativeVersionCode(appContext);
            // With neither a pending nor a stable version there is no downloaded bundle to load,
            // so only the path is cleared.
            final boolean hasManagedVersion =
                state.pendingVersion != null || state.stableVersion != null;

            if (!hasManagedVersion) {
                clearServerBasePath(appContext);
                return;
            }
            if (
                state.nativeVersionCode == null
                    || state.nativeVersionCode != currentNativeVersionCode
            ) {
                // APK 变更后旧 Web 包的兼容性无法再被证明，直接回退到内置资源。
                resetInvalidState(store, state, currentNativeVersionCode);
                clearServerBasePath(appContext);
                return;
            }

            final String publicKeyPem = WebUpdateConfig.readPublicKeyPem(appContext);
            // Without a configured public key no bundle can be verified, so state is reset and the
            // built-in resources are used.
            if (publicKeyPem.isEmpty()) {
                resetInvalidState(store, state, currentNativeVersionCode);
                clearServerBasePath(appContext);
                return;
            }

            final PublicKey publicKey = WebUpdateCrypto.parseRsaPublicKey(publicKeyPem);
            final String configuredMockUrl =
                WebUpdateConfig.readMockServerUrl(appContext);
            final WebUpdateNetworkPolicy networkPolicy =
                WebUpdateNetworkPolicy.create(appContext, configuredMockUrl);

            if (state.pendingVersion != null) {
                // 只有一次启动确认会话；未确认即杀进程的版本禁止再次进入。
                final WebUpdateManager manager = new WebUpdateManager(
                    appContext,
                    publicKeyPem,
                    configuredMockUrl
                );
                // Rolls back the pending version and then cleans inactive bundles; this branch
                // returns without writing serverBasePath itself.
                manager.rollbackPending(state.pendingVersion);
                manager.cleanupInactiveBundles();
                return;
            }

            final File expected;
            try {
                // Validation of the stable bundle is delegated to the store, using the package
                // name, native version code, key and network policy; on success it returns the
                // directory to serve.
                expected = store.requireValidBundle(
                    state.stableVersion,
                    appContext.getPackageName(),
                    currentNativeVersionCode,
                    publicKey,
                    networkPolicy
                );
            } catch (WebUpdateException error) {
                // 当前稳定版校验失败，执行回滚。
                Log.e(TAG, "当前稳定 Web 版本损坏，执行回滚", error);
                final WebUpdateManager manager = new WebUpdateManager(
                    appContext,
                    publicKeyPem,
                    configuredMockUrl
                );
                manager.rollback();
                manager.cleanupInactiveBundles();
                return;
            }

            // commit returns false when the preference write fails; that becomes an exception so
            // the outer catch clears the path and resets state.
            if (!persistServerBasePath(appContext, expected)) {
                throw new WebUpdateException(
                    "STATE_WRITE_FAILED",
                    "无法恢复 Capacitor Web 资源路径"
                );
            }
        } catch (Exception error) {
            Log.e(TAG, "Web 更新启动校验失败，回退到 APK 内置资源", error);
            // Cleared first so the built-in resources are used even if saving the reset state
            // below also fails.
            clearServerBasePath(appContext);
            try {
                final WebUpdateStore store = new WebUpdateStore(appContext);
                // Unlike resetInvalidState, this fresh state does not carry over the failed
                // version list.
                final WebUpdateState state = WebUpdateState.empty();
                state.nativeVersionCode = WebUpdateManager.readNativeVersionCode(appContext);
                store.saveState(state);
            } catch (Exception stateError) {
                Log.e(TAG, "无法重置 Web 更新状态", stateError);
            }
        }
    }

    static boolean persistServerBasePath(Context context, File directory)
        throws WebUpdateException {
        try {
            // getCanonicalPath resolves the directory to an absolute path and can throw
            // IOException, reported as STATE_WRITE_FAILED; commit writes synchronously and returns
            // whether it succeeded.
            return preferences(context).edit()
                .putString("serverBasePath", directory.getCanonicalPath())
                .commit();
        } catch (Exception error) {
            throw new WebUpdateException(
                "STATE_WRITE_FAILED",
                "无法解析 Web 资源目录",
                error
            );
        }
    }

    static boolean clearServerBasePath(Context context) {
        return preferences(context).edit().remove("serverBasePath").commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE);
    }

    /**
     * Saves an empty state stamped with the given native version code while keeping the failed
     * version list, so versions already marked failed on this device stay excluded.
     */
    private static void resetInvalidState(
        WebUpdateStore store,
        WebUpdateState oldState,
        long nativeVersionCode
    ) throws WebUpdateException {
        final WebUpdateState emptyState = WebUpdateState.empty();
        emptyState.nativeVersionCode = nativeVersionCode;
        emptyState.failedVersions.addAll(oldState.failedVersions);
        store.saveState(emptyState);
    }
}
