/*
 * Static helpers for checking an update: parsing a PEM RSA public key, verifying a SHA256withRSA
 * signature over metadata bytes, and computing a file's SHA-256 as lowercase hex. Each maps
 * library exceptions to WebUpdateException with its own code, so callers see
 * PUBLIC_KEY_NOT_CONFIGURED, INVALID_PUBLIC_KEY, INVALID_SIGNATURE or HASH_MISMATCH.
 */
package com.lanlevio.tfun.box.webupdate;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

final class WebUpdateCrypto {
    private WebUpdateCrypto() {
    }

    static PublicKey parseRsaPublicKey(String pem) throws WebUpdateException {
        if (pem == null || pem.trim().isEmpty()) {
            throw new WebUpdateException("PUBLIC_KEY_NOT_CONFIGURED", "Web 热更新公钥未配置");
        }
        try {
            // Header and footer lines plus all whitespace are dropped, leaving the base64 of an
            // X.509 SubjectPublicKeyInfo; bad base64 raises IllegalArgumentException, which the
            // catch below maps to INVALID_PUBLIC_KEY.
            String normalized = pem
                    .replace("-----BEGIN PUBLIC KEY-----", "")
                    .replace("-----END PUBLIC KEY-----", "")
                    .replaceAll("\\s", "");
            byte[] encoded = Base64.decode(normalized, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
            // Keys whose modulus is under 2048 bits, such as a 1024-bit key, are refused even when
            // they parse.
            if (!(key instanceof RSAPublicKey) || ((RSAPublicKey) key).getModulus().bitLength() < 2048) {
                throw new WebUpdateException("INVALID_PUBLIC_KEY", "Web 热更新公钥必须是至少 2048 位的 RSA 公钥");
            }
            return key;
        } catch (IllegalArgumentException | GeneralSecurityException error) {
            throw new WebUpdateException("INVALID_PUBLIC_KEY", "Web 热更新公钥格式错误", error);
        }
    }

    static boolean verifySignature(byte[] metadataBytes, byte[] signature, PublicKey publicKey) throws WebUpdateException {
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(publicKey);
            verifier.update(metadataBytes);
            // A well-formed signature that doesn't match returns false rather than throwing; only
            // setup errors or a malformed signature become INVALID_SIGNATURE.
            return verifier.verify(signature);
        } catch (GeneralSecurityException error) {
            throw new WebUpdateException("INVALID_SIGNATURE", "Web 热更新签名验证失败", error);
        }
    }

    static String sha256(File file) throws WebUpdateException {
        try (InputStream input = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
            return toHex(digest.digest());
        } catch (IOException | GeneralSecurityException error) {
            // A failure to read the file is also reported as HASH_MISMATCH.
            throw new WebUpdateException("HASH_MISMATCH", "无法计算 Web 更新包 SHA-256", error);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        // Masking with 0xff makes each byte unsigned, so -1 prints as ff; a 32-byte digest gives
        // 64 characters.
        for (byte value : bytes) builder.append(String.format(Locale.US, "%02x", value & 0xff));
        return builder.toString();
    }
}
