package com.lanlevio.tfun.box.webupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.lanlevio.tfun.box.AppHost;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.robolectric.Shadows.shadowOf;

/** The Web update through the WebUpdater plugin, against a mock server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.NoServiceWorkers.class)
public class WebUpdaterTest {

    private static final String PLUGIN = "WebUpdater";
    private HttpServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // A debuggable build takes the mock server that the tests' capacitor.config.json names.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // The port is fixed because publish writes it into every bundleUrl; a backlog of 0 leaves
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 47823), 0);
        server.start();
        host = AppHost.start();
    }

    @After
    public void tearDown() {
        // Stopping with no delay closes the listener before the next test creates a server on the
        // same port.
        server.stop(0);
    }

    /** Serves a bundle of webVersion; the signed manifest to hand to downloadAndInstall. */
    private JSObject publish(int webVersion) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // Each bundle has three entries; web-version.txt holds the same number as the manifest's
        // webVersion, and startRefusesATamperedBundle later rewrites it.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (String[] entry : new String[][]{{"index.html", "<html>v" + webVersion + "</html>"},
                    {"umi.js", "console.log(" + webVersion + ")"}, {"web-version.txt", String.valueOf(webVersion)}}) {
                out.putNextEntry(new ZipEntry(entry[0]));
                out.write(entry[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        byte[] bundle = zip.toByteArray();
        String path = "/bundle-" + webVersion + ".zip";
        // Each version is served at its own path, for example /bundle-2.zip for version 2.
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, bundle.length);
            exchange.getResponseBody().write(bundle);
            exchange.close();
        });
        StringBuilder sha256 = new StringBuilder();
        // Each digest byte is formatted as two lowercase hex digits, giving 64 characters for
        // SHA-256.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bundle)) sha256.append(String.format("%02x", b));
        // The manifest JSON is turned into UTF-8 bytes once, and those same bytes are both signed
        // and sent base64-encoded as payload, so the signature covers exactly what is sent.
        byte[] payload = new JSONObject().put("schemaVersion", 1).put("appId", "com.lanlevio.tfun.box")
                .put("platform", "android").put("webVersion", webVersion).put("minNativeVersionCode", 1)
                .put("bundleUrl", "http://127.0.0.1:47823" + path).put("bundleSize", bundle.length)
                .put("sha256", sha256.toString()).toString().getBytes(StandardCharsets.UTF_8);
        // The key path is relative to the working directory; the regex strips the armor lines and
        // all whitespace, leaving base64 that decodes to the PKCS#8 key.
        String pem = new String(Files.readAllBytes(Paths.get("target/webupdate-test-key.pem")), StandardCharsets.US_ASCII);
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.decode(pem.replaceAll("-----[A-Z ]+-----|\\s", ""), Base64.DEFAULT)));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(payload);
        // NO_WRAP keeps each base64 string on a single line.
        return new JSObject().put("payload", Base64.encodeToString(payload, Base64.NO_WRAP))
                .put("signature", Base64.encodeToString(signer.sign(), Base64.NO_WRAP));
    }

    private AppHost.Answer call(String method, JSObject data) {
        return host.call(PLUGIN, method, data);
    }

    private static JSObject version(int webVersion) {
        return new JSObject().put("webVersion", webVersion);
    }

    private String servedPath() {
        return host.activity.getBridge().getServerBasePath();
    }

    /** Where the next start's bridge reads the served bundle. */
    private static String persistedPath() {
        // getString returns null when no serverBasePath has been saved, which the rollback tests
        // expect.
        return RuntimeEnvironment.getApplication().getSharedPreferences("CapWebViewSettings", Context.MODE_PRIVATE)
                .getString("serverBasePath", null);
    }

    private void installAndActivate(int webVersion) throws Exception {
        // The listener is added before the download so every progress event is caught; the last
        // one must report 100.
        List<AppHost.Answer> progress = host.listen(PLUGIN, "downloadProgress");
        assertEquals(webVersion, call("downloadAndInstall", publish(webVersion)).data.getInt("webVersion"));
        assertEquals(100, progress.get(progress.size() - 1).data.getInt("percentage"));
        // activate names the version just installed, and its answer repeats it.
        assertEquals(webVersion, call("activate", version(webVersion)).data.getInt("webVersion"));
    }

    @Test
    public void downloadsInstallsActivatesAndConfirms() throws Exception {
        installAndActivate(2);
        // Bundles unpack under files/web-update/bundles/<version>. The bridge serves the path as
        // built, while the saved preference holds its canonical form, so one is compared with
        // getPath and the other with getCanonicalPath.
        File bundle = new File(RuntimeEnvironment.getApplication().getFilesDir(), "web-update/bundles/2");
        assertEquals(bundle.getPath(), servedPath());
        assertEquals(bundle.getCanonicalPath(), persistedPath());
        // After activate, the version stays pending until it is confirmed.
        assertEquals(2, call("getStatus", null).data.getInt("pendingVersion"));

        assertEquals(2, call("confirm", version(2)).data.getInt("stableVersion"));
        JSObject status = call("getStatus", null).data;
        // Once confirmed, pendingVersion is left out of the status rather than set to null.
        assertFalse(status.has("pendingVersion"));
        assertEquals("[2]", status.getJSONArray("installedVersions").toString());

        // A version not newer than the stable one is refused before any download.
        assertEquals("VERSION_NOT_NEWER", call("downloadAndInstall", publish(2)).code);
    }

    @Test
    public void rollsBackThePendingVersionToTheBuiltInAssets() throws Exception {
        installAndActivate(2);
        AppHost.Answer rollback = call("rollback", version(2));
        assertFalse(rollback.data.has("activeVersion"));
        assertEquals(2, rollback.data.getInt("failedVersion"));
        // public is the served path of the assets built into the app.
        assertEquals("public", servedPath());
        assertNull(persistedPath());
        // A failed version cannot be installed again, and with nothing pending a second rollback
        // is refused.
        assertEquals("VERSION_ALREADY_FAILED", call("downloadAndInstall", publish(2)).code);
        assertEquals("NO_PENDING_UPDATE", call("rollback", version(2)).code);
    }

    @Test
    public void rollsBackAVersionNotConfirmedInTime() throws Exception {
        installAndActivate(2);
        // Advancing the main looper's clock by PENDING_TIMEOUT_MS, with no confirm, runs the
        // timeout that marks version 2 failed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WebUpdateLimits.PENDING_TIMEOUT_MS));
        assertEquals("[2]", call("getStatus", null).data.getJSONArray("failedVersions").toString());
        assertEquals("public", servedPath());
    }

    @Test
    public void startRollsBackAVersionThatWasNeverConfirmed() throws Exception {
        installAndActivate(2);
        // prepareBeforeBridge is run as a new start would run it; a version still pending at that
        // point is rolled back and recorded as failed.
        WebUpdateRuntime.prepareBeforeBridge(host.activity);
        WebUpdateState state = new WebUpdateStore(host.activity).loadState();
        assertNull(state.pendingVersion);
        assertTrue(state.failedVersions.contains(2));
        assertNull(persistedPath());
    }

    @Test
    public void startRefusesATamperedBundle() throws Exception {
        installAndActivate(3);
        call("confirm", version(3));
        WebUpdateRuntime.prepareBeforeBridge(host.activity);
        // With version 3 confirmed, the start keeps the saved path on bundle 3.
        assertEquals(new File(persistedPath()).getName(), "3");

        // Rewriting web-version.txt to 4 makes the bundle disagree with version 3, so the next
        // start clears stable, marks 3 failed and drops the saved path.
        try (FileOutputStream marker = new FileOutputStream(new File(new File(persistedPath()), "web-version.txt"))) {
            marker.write("4".getBytes(StandardCharsets.UTF_8));
        }
        WebUpdateRuntime.prepareBeforeBridge(host.activity);
        WebUpdateState state = new WebUpdateStore(host.activity).loadState();
        assertNull(state.stableVersion);
        assertTrue(state.failedVersions.contains(3));
        assertNull(persistedPath());
    }
}
