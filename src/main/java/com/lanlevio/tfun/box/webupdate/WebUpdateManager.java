/*
 * Runs the lifecycle of downloadable Web bundles served by Capacitor: it installs signed bundles,
 * then activates, confirms, rolls back or resets them. Each lifecycle method loads the persisted
 * state from the store, has WebUpdateStateMachine compute the next state, and calls
 * saveStateAndPath. That helper writes the state and then sets or clears Capacitor's server base
 * path, restoring the old state if the path step fails. The state-changing methods are
 * synchronized, but downloadAndInstall is not; it only reads state before building a new bundle
 * directory. A bundle must have been installed by downloadAndInstall before activatePending,
 * because every activation, confirmation and rollback target is re-checked with
 * requireValidBundle.
 */
package com.lanlevio.tfun.box.webupdate;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.List;

import org.json.JSONObject;

/** Coordinates the Web update lifecycle. */
final class WebUpdateManager {

    /**
     * Download progress tagged with the Web version being fetched.
     */
    interface ProgressListener {
        void onProgress(int webVersion, long done, long total, int percentage);
    }

    /**
     * Read-only snapshot for callers. When publicKeyConfigured is false, downloadAndInstall
     * refuses to run.
     */
    static final class Status {
        final long nativeVersionCode;
        final boolean publicKeyConfigured;
        final String mockServerUrl;
        final WebUpdateState state;
        final List<Integer> installedVersions;

        Status(
                long nativeVersionCode,
                boolean publicKeyConfigured,
                String mockServerUrl,
                WebUpdateState state,
                List<Integer> installedVersions
        ) {
            this.nativeVersionCode = nativeVersionCode;
            this.publicKeyConfigured = publicKeyConfigured;
            this.mockServerUrl = mockServerUrl;
            this.state = state;
            this.installedVersions = installedVersions;
        }
    }

    /**
     * A null activeVersion comes with a null bundleDirectory, meaning the server base path was
     * cleared rather than pointed at a bundle.
     */
    static final class SwitchResult {
        final Integer activeVersion;
        final Integer failedVersion;
        final File bundleDirectory;

        SwitchResult(Integer activeVersion, Integer failedVersion, File bundleDirectory) {
            this.activeVersion = activeVersion;
            this.failedVersion = failedVersion;
            this.bundleDirectory = bundleDirectory;
        }
    }

    private final Context context;
    private final WebUpdateStore store;
    private final WebUpdateDownloader downloader = new WebUpdateDownloader();
    private final SafeZipExtractor extractor = new SafeZipExtractor();
    /**
     * Null when no PEM was supplied.
     */
    private final PublicKey publicKey;
    private final long nativeVersionCode;
    private final WebUpdateNetworkPolicy networkPolicy;

    WebUpdateManager(Context context, String publicKeyPem) throws WebUpdateException {
        this(context, publicKeyPem, "");
    }

    WebUpdateManager(Context context, String publicKeyPem, String mockServerUrl) throws WebUpdateException {
        // The application context is held so the manager does not keep a shorter-lived context
        // alive.
        this.context = context.getApplicationContext();
        this.store = new WebUpdateStore(this.context);
        this.nativeVersionCode = readNativeVersionCode(this.context);
        this.networkPolicy = WebUpdateNetworkPolicy.create(this.context, mockServerUrl);
        // A null or blank PEM leaves the key null; getStatus then reports it as missing and
        // downloadAndInstall throws PUBLIC_KEY_NOT_CONFIGURED.
        this.publicKey = publicKeyPem == null || publicKeyPem.trim().isEmpty()
                ? null
                : WebUpdateCrypto.parseRsaPublicKey(publicKeyPem);
    }

    Status getStatus() throws WebUpdateException {
        return new Status(
                nativeVersionCode,
                publicKey != null,
                networkPolicy.getMockServerUrl(),
                store.loadState(),
                store.installedVersions()
        );
    }

    /** Fully validates a bundle and persists Pending state before Capacitor changes paths. */
    synchronized File activatePending(int webVersion) throws WebUpdateException {
        // Validation runs before any state is read or written, so an invalid bundle leaves both
        // state and path unchanged.
        File bundle = store.requireValidBundle(
                webVersion,
                context.getPackageName(),
                nativeVersionCode,
                publicKey,
                networkPolicy
        );
        WebUpdateState previous = store.loadState();
        WebUpdateState next =
                WebUpdateStateMachine.beginActivation(
                        previous,
                        webVersion,
                        nativeVersionCode,
                        System.currentTimeMillis()
                );
        saveStateAndPath(previous, next, bundle);
        return bundle;
    }

    synchronized WebUpdateState confirmPending(int webVersion) throws WebUpdateException {
        WebUpdateState previous = store.loadState();
        // The transition is computed before the bundle check, so a confirm the state machine
        // rejects fails without touching the files.
        WebUpdateState next = WebUpdateStateMachine.confirm(previous, webVersion);
        File bundle = store.requireValidBundle(
                webVersion,
                context.getPackageName(),
                nativeVersionCode,
                publicKey,
                networkPolicy
        );
        saveStateAndPath(previous, next, bundle);
        // Cleanup runs only after the new state and path are saved, and it is given the new state.
        store.cleanupBundles(next);
        return next;
    }

    synchronized SwitchResult rollbackPending(int webVersion) throws WebUpdateException {
        WebUpdateState state = store.loadState();
        WebUpdateStateMachine.RollbackPlan plan =
                WebUpdateStateMachine.planRollback(state, webVersion);
        // A null plan means there is nothing to roll back for this version, so nothing is saved
        // and null is returned.
        return plan == null ? null : applyRollback(state, plan);
    }

    synchronized SwitchResult rollback() throws WebUpdateException {
        WebUpdateState state = store.loadState();
        return applyRollback(state, WebUpdateStateMachine.planRollback(state, null));
    }

    synchronized void resetToBuiltin() throws WebUpdateException {
        WebUpdateState current = store.loadState();
        WebUpdateState next = WebUpdateState.empty();
        next.nativeVersionCode = nativeVersionCode;
        // Carrying over failedVersions keeps previously failed versions rejected by
        // downloadAndInstall after the reset.
        next.failedVersions.addAll(current.failedVersions);
        // A null bundle makes saveStateAndPath clear the server base path.
        saveStateAndPath(current, next, null);
    }

    synchronized void cleanupInactiveBundles() throws WebUpdateException {
        store.cleanupBundles(store.loadState());
    }

    /** Downloads, verifies, extracts and commits a bundle, but never activates it. */
    WebUpdateManifest downloadAndInstall(
            String manifestJson,
            String signature,
            ProgressListener progressListener
    )
            throws WebUpdateException {
        if (publicKey == null) {
            throw new WebUpdateException("PUBLIC_KEY_NOT_CONFIGURED", "Web 热更新公钥未配置");
        }
        WebUpdateManifest manifest = WebUpdateManifest.parseAndVerify(
                manifestJson,
                signature,
                publicKey,
                context.getPackageName(),
                nativeVersionCode,
                networkPolicy
        );
        WebUpdateState state = store.loadState();
        // Only one version may wait for confirmation at a time.
        if (state.pendingVersion != null) {
            throw new WebUpdateException("UPDATE_IN_PROGRESS", "已有 Web 版本等待启动确认");
        }
        // Example: with stable version 12, a manifest for 12 is rejected and 13 goes on.
        if (state.stableVersion != null && manifest.webVersion <= state.stableVersion) {
            throw new WebUpdateException("VERSION_NOT_NEWER", "Web 版本不高于当前稳定版本");
        }
        if (state.failedVersions.contains(manifest.webVersion)) {
            throw new WebUpdateException("VERSION_ALREADY_FAILED", "Web 版本已被本机标记为失败");
        }
        // An existing directory is re-validated and returned without downloading; if validation
        // fails, the exception propagates and the directory is left as it is.
        if (store.bundleDirectory(manifest.webVersion).exists()) {
            // The bundle is already installed: validate it instead of overwriting it.
            store.requireValidBundle(
                    manifest.webVersion,
                    context.getPackageName(),
                    nativeVersionCode,
                    publicKey,
                    networkPolicy
            );
            return manifest;
        }
        // Example: a 20 MiB bundle needs 170 MiB usable, covering the downloaded archive plus the
        // largest allowed extraction.
        long requiredFreeSpace = manifest.bundleSize + WebUpdateLimits.MAX_UNCOMPRESSED_BYTES;
        if (store.usableBytes() < requiredFreeSpace) {
            throw new WebUpdateException("INSUFFICIENT_STORAGE", "存储空间不足，无法安全安装 Web 更新");
        }

        File download = store.newDownloadFile(manifest.webVersion);
        File staging = store.newStagingDirectory(manifest.webVersion);
        try {
            downloader.download(
                    manifest.bundleUrl,
                    download,
                    manifest.bundleSize,
                    (done, total, percentage) ->
                            progressListener.onProgress(
                                    manifest.webVersion,
                                    done,
                                    total,
                                    percentage
                            ),
                    networkPolicy
            );
            // The hash is checked before extraction, so an archive that does not match the signed
            // manifest is never unpacked.
            String actualSha256 = WebUpdateCrypto.sha256(download);
            if (!manifest.sha256.equals(actualSha256)) {
                throw new WebUpdateException("HASH_MISMATCH", "Web 更新包 SHA-256 不匹配");
            }
            extractor.extract(download, staging);
            assertEntryFile(staging, "index.html");
            assertEntryFile(staging, "umi.js");
            WebUpdateStore.assertVersionMarker(staging, manifest.webVersion);
            // The bundle may not ship this name itself, because writeMetadata creates it next.
            if (new File(staging, ".web-update.json").exists()) {
                throw new WebUpdateException("INVALID_ZIP", "Web 更新包包含保留文件名");
            }
            // The signed manifest payload and signature are stored with the files, so the bundle
            // carries its own proof for later checks.
            writeMetadata(staging, manifest);
            store.installBundle(staging, manifest.webVersion);
        } catch (Throwable throwable) {
            WebUpdateStore.deleteRecursively(download);
            WebUpdateStore.deleteRecursively(staging);
            throw throwable;
        }
        // On success only the archive is deleted, because staging has been handed to
        // installBundle.
        WebUpdateStore.deleteRecursively(download);
        return manifest;
    }

    /**
     * A zero-length file counts as missing, as does a directory with that name.
     */
    static void assertEntryFile(File root, String name) throws WebUpdateException {
        File file = new File(root, name);
        if (!file.isFile() || file.length() == 0) {
            throw new WebUpdateException("MISSING_ENTRY_FILE", "Web 更新包缺少 " + name);
        }
    }

    private static void writeMetadata(File bundleDirectory, WebUpdateManifest manifest)
            throws WebUpdateException {
        try {
            JSONObject metadata = new JSONObject();
            metadata.put("schemaVersion", 1);
            metadata.put("webVersion", manifest.webVersion);
            metadata.put("sha256", manifest.sha256);
            metadata.put("payload", manifest.payloadBase64);
            metadata.put("signature", manifest.signatureBase64);
            try (FileOutputStream output =
                         new FileOutputStream(new File(bundleDirectory, ".web-update.json"))) {
                output.write(metadata.toString().getBytes(StandardCharsets.UTF_8));
                // Syncing puts the metadata on disk before the bundle is committed.
                output.getFD().sync();
            }
        } catch (Exception exception) {
            throw new WebUpdateException("INSTALL_FAILED", "无法写入 Web 更新元数据", exception);
        }
    }

    private SwitchResult applyRollback(
            WebUpdateState previous,
            WebUpdateStateMachine.RollbackPlan plan
    ) throws WebUpdateException {
        File targetBundle = null;
        Integer active = plan.targetVersion;
        // A target that equals the version being failed is never reactivated.
        if (active != null && active.equals(plan.failedVersion)) active = null;
        if (active != null) {
            try {
                targetBundle = store.requireValidBundle(
                        active,
                        context.getPackageName(),
                        nativeVersionCode,
                        publicKey,
                        networkPolicy
                );
            } catch (WebUpdateException exception) {
                // A target that no longer validates is dropped instead of aborting the rollback.
                active = null;
            }
        }
        WebUpdateState next = WebUpdateStateMachine.finishRollback(
                previous,
                plan,
                active,
                nativeVersionCode
        );
        // Example: target 7 for failed 8 where bundle 7 no longer validates gives no active
        // version, a cleared path, and 7 added to failedVersions.
        if (plan.targetVersion != null && active == null) {
            next.failedVersions.add(plan.targetVersion);
        }
        saveStateAndPath(previous, next, targetBundle);
        return new SwitchResult(active, plan.failedVersion, targetBundle);
    }

    private void saveStateAndPath(
            WebUpdateState previous,
            WebUpdateState next,
            File bundle
    ) throws WebUpdateException {
        // The state is written before the path, and the previous state is written back if the path
        // step fails. If that restore itself throws, its exception replaces STATE_WRITE_FAILED.
        store.saveState(next);
        boolean pathOperationSucceeded =
                bundle == null
                        ? WebUpdateRuntime.clearServerBasePath(context)
                        : WebUpdateRuntime.persistServerBasePath(context, bundle);
        if (!pathOperationSucceeded) {
            // Restore the previous state so it stays consistent with the served path.
            store.saveState(previous);
            throw new WebUpdateException(
                    "STATE_WRITE_FAILED",
                    "无法保存 Capacitor Web 资源路径"
            );
        }
    }

    static long readNativeVersionCode(Context context) throws WebUpdateException {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            // API 28 and later expose the long version code; older releases fall back to the int
            // versionCode.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? info.getLongVersionCode()
                    : info.versionCode;
        } catch (PackageManager.NameNotFoundException exception) {
            throw new WebUpdateException("INSTALL_FAILED", "无法读取 Android versionCode", exception);
        }
    }
}
