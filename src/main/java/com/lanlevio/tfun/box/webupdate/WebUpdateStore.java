/*
 * Keeps the web update files under the app's private files directory: the update state, the
 * installed bundles for each web version, temporary downloads and unpacked staging directories. A
 * download goes to a unique file and is unpacked into a unique staging directory; installBundle
 * then renames that directory into bundles/<version>, and requireValidBundle checks an installed
 * bundle again before it is served. The state is written atomically through a temporary file.
 * cleanupBundles removes every bundle the state no longer names, plus all temporary files. Errors
 * are raised as WebUpdateException with a code.
 */
package com.lanlevio.tfun.box.webupdate;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Web 更新在应用私有目录中的存储：状态文件、已安装的包、下载与解压的临时文件。
 *
 * <p>布局：{@code files/web-update/state.json}、{@code bundles/<webVersion>/}、
 * {@code downloads/}、{@code staging/}。
 */
final class WebUpdateStore {

    /** The bundle names its own web version in this file, as a decimal number. */
    static final String VERSION_MARKER = "web-version.txt";
    /**
     * Per-bundle metadata holding the signed manifest payload, its signature, webVersion and
     * sha256.
     */
    private static final String METADATA = ".web-update.json";

    private final File root;
    private final File stateFile;
    private final File bundles;
    private final File downloads;
    private final File staging;

    WebUpdateStore(Context context) {
        root = new File(context.getFilesDir(), "web-update");
        stateFile = new File(root, "state.json");
        bundles = new File(root, "bundles");
        downloads = new File(root, "downloads");
        staging = new File(root, "staging");
    }

    /** No state file yet gives the empty state. */
    WebUpdateState loadState() throws WebUpdateException {
        if (!stateFile.exists()) {
            return WebUpdateState.empty();
        }
        try {
            return WebUpdateState.fromJson(new JSONObject(readText(stateFile)));
        } catch (Exception error) {
            // An unreadable file, or JSON that fromJson rejects, becomes STATE_READ_FAILED with
            // the cause attached.
            throw new WebUpdateException("STATE_READ_FAILED", "无法读取 Web 更新状态", error);
        }
    }

    /** Written to a temporary file and renamed over the old one, so a crash leaves one whole. */
    void saveState(WebUpdateState state) throws WebUpdateException {
        File temporary = new File(root, "state.json.tmp");
        try {
            mkdirs(root);
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                output.write(state.toJson().toString().getBytes(StandardCharsets.UTF_8));
                // Synced before the rename so the renamed file has its bytes on disk.
                output.getFD().sync();
            }
            if (!temporary.renameTo(stateFile)) {
                throw new IOException("rename failed");
            }
        } catch (Exception error) {
            // Any failure, including the INSTALL_FAILED from mkdirs, removes the temporary file
            // and is rethrown as STATE_WRITE_FAILED.
            temporary.delete();
            throw new WebUpdateException("STATE_WRITE_FAILED", "无法保存 Web 更新状态", error);
        }
    }

    List<Integer> installedVersions() {
        List<Integer> versions = new ArrayList<>();
        File[] children = bundles.listFiles();
        if (children != null) {
            for (File child : children) {
                Integer version = parseVersion(child);
                if (version != null) versions.add(version);
            }
        }
        // Sorted ascending, e.g. directories 12, 3 and tmp give [3, 12].
        Collections.sort(versions);
        return versions;
    }

    File bundleDirectory(int webVersion) {
        return new File(bundles, String.valueOf(webVersion));
    }

    long usableBytes() {
        // The parent of root is the files directory, so this is the free space on its volume.
        return root.getParentFile().getUsableSpace();
    }

    File newDownloadFile(int webVersion) throws WebUpdateException {
        mkdirs(downloads);
        // nanoTime keeps names unique, so a second download of version 7 gets a new 7-<nanos>.zip.
        return new File(downloads, webVersion + "-" + System.nanoTime() + ".zip");
    }

    File newStagingDirectory(int webVersion) throws WebUpdateException {
        mkdirs(staging);
        return new File(staging, webVersion + "-" + System.nanoTime());
    }

    /** Moves a fully checked staging directory into place as the bundle of webVersion. */
    void installBundle(File stagingDirectory, int webVersion) throws WebUpdateException {
        mkdirs(bundles);
        // A failed rename throws and leaves the staging directory in place for cleanupBundles.
        if (!stagingDirectory.renameTo(bundleDirectory(webVersion))) {
            throw new WebUpdateException("INSTALL_FAILED", "无法安装 Web 更新包");
        }
    }

    /**
     * Re-verifies an installed bundle before it is served: its stored manifest must still carry a
     * valid signature for this app and native version, name the same version and hash, and the
     * entry files and version marker must be in place.
     */
    File requireValidBundle(
            int webVersion,
            String appId,
            long nativeVersionCode,
            PublicKey publicKey,
            WebUpdateNetworkPolicy networkPolicy
    ) throws WebUpdateException {
        // Checked first, so a missing key fails before any file is read.
        if (publicKey == null) {
            throw new WebUpdateException("PUBLIC_KEY_NOT_CONFIGURED", "Web 热更新公钥未配置");
        }
        File directory = bundleDirectory(webVersion);
        JSONObject metadata;
        try {
            metadata = new JSONObject(readText(new File(directory, METADATA)));
        } catch (Exception error) {
            throw new WebUpdateException("INVALID_BUNDLE", "Web 更新包元数据缺失或损坏", error);
        }
        WebUpdateManifest manifest = WebUpdateManifest.parseAndVerify(
                metadata.optString("payload", null),
                metadata.optString("signature", null),
                publicKey,
                appId,
                nativeVersionCode,
                networkPolicy
        );
        // The signed manifest, the metadata's webVersion (-1 when absent) and the requested
        // version must all agree, and the metadata's sha256 must equal the manifest's; e.g. a
        // bundle moved from directory 5 to 6 fails here.
        if (manifest.webVersion != webVersion
                || metadata.optInt("webVersion", -1) != webVersion
                || !manifest.sha256.equals(metadata.optString("sha256"))) {
            throw new WebUpdateException("INVALID_BUNDLE", "Web 更新包元数据与版本不一致");
        }
        WebUpdateManager.assertEntryFile(directory, "index.html");
        WebUpdateManager.assertEntryFile(directory, "umi.js");
        assertVersionMarker(directory, webVersion);
        return directory;
    }

    static void assertVersionMarker(File directory, int webVersion) throws WebUpdateException {
        try {
            // The marker text is trimmed, so "12\n" matches 12.
            if (Integer.parseInt(readText(new File(directory, VERSION_MARKER)).trim()) == webVersion) {
                return;
            }
        } catch (Exception error) {
            // A missing or non-numeric marker lands here with its cause; a readable but different
            // number falls through to the throw below.
            throw new WebUpdateException("VERSION_MARKER_MISMATCH", "Web 更新包缺少版本标记", error);
        }
        throw new WebUpdateException("VERSION_MARKER_MISMATCH", "Web 更新包版本标记与 Manifest 不一致");
    }

    /**
     * Removes bundles that the state names neither as stable, previous stable nor pending, and
     * every leftover download and staging directory.
     */
    void cleanupBundles(WebUpdateState state) {
        for (Integer version : installedVersions()) {
            // Integer.equals never matches a null state field, so an unset pending version keeps
            // nothing; e.g. installed 3, 5 and 7 with stable 7 and previous 5 removes 3.
            if (!version.equals(state.stableVersion)
                    && !version.equals(state.previousStableVersion)
                    && !version.equals(state.pendingVersion)) {
                deleteRecursively(bundleDirectory(version));
            }
        }
        // The whole downloads and staging directories are deleted; newDownloadFile and
        // newStagingDirectory recreate them.
        deleteRecursively(downloads);
        deleteRecursively(staging);
    }

    static void deleteRecursively(File file) {
        // Children are removed first because File.delete fails on a non-empty directory; failures
        // are ignored, and listFiles is null for a plain file.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursively(child);
        }
        file.delete();
    }

    private static Integer parseVersion(File directory) {
        try {
            // Plain files and names that are not integers give null, so installedVersions skips
            // them.
            return directory.isDirectory() ? Integer.valueOf(directory.getName()) : null;
        } catch (NumberFormatException error) {
            return null;
        }
    }

    private static void mkdirs(File directory) throws WebUpdateException {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new WebUpdateException("INSTALL_FAILED", "无法创建目录：" + directory.getName());
        }
    }

    private static String readText(File file) throws IOException {
        try (FileInputStream input = new FileInputStream(file)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Reads the whole file before decoding, so multi-byte UTF-8 characters that are split
            // across buffer reads still decode correctly.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
