/*
 * Decodes a Base64 manifest payload and signature, checks the signature with the host public key,
 * then parses the signed JSON and validates it against the expected app id, the platform, the
 * current native version code and a network policy before building an immutable manifest. Every
 * rejection surfaces as a WebUpdateException with a code such as INVALID_MANIFEST,
 * INVALID_SIGNATURE, INCOMPATIBLE_NATIVE_VERSION or INSECURE_URL. The five-argument overload runs
 * the same path with an HTTPS-only policy. The original encoded payload and signature strings are
 * kept on the result next to the parsed fields.
 */
package com.lanlevio.tfun.box.webupdate;

import android.util.Base64;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一个经过宿主签名校验的 Web 更新清单。
 */
final class WebUpdateManifest {

    final int webVersion;
    final int minNativeVersionCode;
    /**
     * Null means the manifest set no upper bound on the native version code.
     */
    final Integer maxNativeVersionCode;
    final String bundleUrl;
    final long bundleSize;
    /**
     * Lowercase hex digest of exactly 64 characters, enforced during parsing.
     */
    final String sha256;
    final boolean mandatory;
    final String publishedAt;
    final String releaseNotes;
    final String payloadBase64;
    final String signatureBase64;

    private WebUpdateManifest(
        int webVersion,
        int minNativeVersionCode,
        Integer maxNativeVersionCode,
        String bundleUrl,
        long bundleSize,
        String sha256,
        boolean mandatory,
        String publishedAt,
        String releaseNotes,
        String payloadBase64,
        String signatureBase64
    ) {
        this.webVersion = webVersion;
        this.minNativeVersionCode = minNativeVersionCode;
        this.maxNativeVersionCode = maxNativeVersionCode;
        this.bundleUrl = bundleUrl;
        this.bundleSize = bundleSize;
        this.sha256 = sha256;
        this.mandatory = mandatory;
        this.publishedAt = publishedAt;
        this.releaseNotes = releaseNotes;
        this.payloadBase64 = payloadBase64;
        this.signatureBase64 = signatureBase64;
    }

    /**
     * Applies WebUpdateNetworkPolicy.httpsOnly(), so any bundleUrl whose scheme is not https is
     * rejected as INSECURE_URL.
     */
    static WebUpdateManifest parseAndVerify(
        String payloadBase64,
        String signatureBase64,
        PublicKey publicKey,
        String expectedAppId,
        long currentNativeVersionCode
    ) throws WebUpdateException {
        return parseAndVerify(
            payloadBase64,
            signatureBase64,
            publicKey,
            expectedAppId,
            currentNativeVersionCode,
            WebUpdateNetworkPolicy.httpsOnly()
        );
    }

    static WebUpdateManifest parseAndVerify(
        String payloadBase64,
        String signatureBase64,
        PublicKey publicKey,
        String expectedAppId,
        long currentNativeVersionCode,
        WebUpdateNetworkPolicy networkPolicy
    ) throws WebUpdateException {
        // Checked before decoding so that missing inputs become INVALID_MANIFEST instead of a raw
        // exception from Base64.decode.
        if (payloadBase64 == null || signatureBase64 == null) {
            throw new WebUpdateException(
                "INVALID_MANIFEST",
                "Manifest 缺少 payload 或 signature"
            );
        }

        final byte[] payload;
        final byte[] signature;
        try {
            // Base64.decode throws IllegalArgumentException on malformed input such as bad
            // padding, which the catch below converts into INVALID_MANIFEST.
            payload = Base64.decode(payloadBase64, Base64.DEFAULT);
            signature = Base64.decode(signatureBase64, Base64.DEFAULT);
        } catch (IllegalArgumentException error) {
            throw new WebUpdateException(
                "INVALID_MANIFEST",
                "Manifest Base64 格式错误",
                error
            );
        }
        // An empty payload or signature, or a payload larger than
        // WebUpdateLimits.MAX_MANIFEST_BYTES, is refused before any cryptographic work is done.
        if (payload.length == 0 || payload.length > WebUpdateLimits.MAX_MANIFEST_BYTES || signature.length == 0) {
            throw new WebUpdateException(
                "INVALID_MANIFEST",
                "Manifest 大小不合法"
            );
        }
        // The signature covers the exact decoded payload bytes, and verification runs before JSON
        // parsing, so no field is ever read from content that failed the check.
        if (!WebUpdateCrypto.verifySignature(payload, signature, publicKey)) {
            throw new WebUpdateException(
                "INVALID_SIGNATURE",
                "Web 热更新签名不匹配"
            );
        }

        try {
            final JSONObject object = new JSONObject(
                new String(payload, StandardCharsets.UTF_8)
            );
            // getInt, getString and getLong throw JSONException for missing or mistyped required
            // keys, which the outer catch maps to INVALID_MANIFEST.
            final int schemaVersion = object.getInt("schemaVersion");
            final String appId = object.getString("appId");
            final String platform = object.getString("platform");
            final int webVersion = object.getInt("webVersion");
            final int minNativeVersionCode = object.getInt("minNativeVersionCode");
            // isNull is true both for an absent key and for an explicit JSON null, so either
            // leaves the upper bound open.
            final Integer maxNativeVersionCode = object.isNull("maxNativeVersionCode")
                ? null
                : object.getInt("maxNativeVersionCode");
            final String bundleUrl = object.getString("bundleUrl");
            final long bundleSize = object.getLong("bundleSize");
            final String sha256 = object.getString("sha256");
            // Only schema version 1 for this app id on the android platform is accepted; a
            // manifest signed for another app or platform fails here even with a valid signature.
            if (
                schemaVersion != 1
                || !expectedAppId.equals(appId)
                || !"android".equals(platform)
            ) {
                throw new WebUpdateException(
                    "INVALID_MANIFEST",
                    "Manifest 与当前应用不匹配"
                );
            }
            if (webVersion < 1 || minNativeVersionCode < 1) {
                throw new WebUpdateException(
                    "INVALID_MANIFEST",
                    "Manifest 版本号不合法"
                );
            }
            // Rejects an inverted range, for example min 10 with max 8, before the current build
            // is tested against it.
            if (maxNativeVersionCode != null && maxNativeVersionCode < minNativeVersionCode) {
                throw new WebUpdateException(
                    "INVALID_MANIFEST",
                    "Manifest 原生兼容范围不合法"
                );
            }
            // Example: with min 10 and max 12, native version code 9 or 13 throws
            // INCOMPATIBLE_NATIVE_VERSION while 10 through 12 pass; with max null, any code of 10
            // or more passes.
            if (
                currentNativeVersionCode < minNativeVersionCode
                || (
                    maxNativeVersionCode != null
                        && currentNativeVersionCode > maxNativeVersionCode
                )
            ) {
                throw new WebUpdateException(
                    "INCOMPATIBLE_NATIVE_VERSION",
                    "当前 APK 版本与 Web 更新包不兼容"
                );
            }
            // bundleSize must lie between 1 and WebUpdateLimits.MAX_ZIP_BYTES inclusive.
            if (bundleSize < 1 || bundleSize > WebUpdateLimits.MAX_ZIP_BYTES) {
                throw new WebUpdateException(
                    "INVALID_MANIFEST",
                    "Manifest ZIP 大小不合法"
                );
            }
            // The anchored pattern requires exactly 64 lowercase hex characters, so an uppercase
            // digest is rejected.
            if (!sha256.matches("^[0-9a-f]{64}$")) {
                throw new WebUpdateException(
                    "INVALID_MANIFEST",
                    "Manifest SHA-256 格式错误"
                );
            }
            // new URI throws URISyntaxException for a malformed address, handled below; a parsable
            // URL must still pass the policy, which accepts https or, when one is configured, the
            // loopback mock origin.
            if (!networkPolicy.allows(new URI(bundleUrl))) {
                throw new WebUpdateException(
                    "INSECURE_URL",
                    "Web 更新包必须使用可信 HTTPS 地址"
                );
            }

            // The optional fields mandatory, publishedAt and releaseNotes default to false and
            // empty strings when absent; they come from the same signed payload as the checked
            // fields.
            return new WebUpdateManifest(
                webVersion,
                minNativeVersionCode,
                maxNativeVersionCode,
                bundleUrl,
                bundleSize,
                sha256,
                object.optBoolean("mandatory", false),
                object.optString("publishedAt", ""),
                object.optString("releaseNotes", ""),
                payloadBase64,
                signatureBase64
            );
        } catch (WebUpdateException error) {
            // Rethrown unchanged so the specific code chosen above survives instead of being
            // rewrapped as a generic payload format error.
            throw error;
        } catch (JSONException | RuntimeException | URISyntaxException error) {
            // Covers JSONException, URISyntaxException and any runtime failure during parsing,
            // such as a null expectedAppId, reported as INVALID_MANIFEST with the cause attached.
            throw new WebUpdateException(
                "INVALID_MANIFEST",
                "Manifest payload 格式错误",
                error
            );
        }
    }
}
