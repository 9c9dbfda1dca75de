/*
 * Reads one string from the plugins.WebUpdater section of the bundled capacitor.config.json asset;
 * the two public methods use it for the public key and the mock server address. The file is reread
 * and parsed on each call and capped at 1 MiB. A missing section or key yields an empty string,
 * and a value that is present is returned trimmed. Read, size and parse failures all throw
 * WebUpdateException coded INVALID_PUBLIC_KEY, even when reading mockServerUrl.
 */
package com.lanlevio.tfun.box.webupdate;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class WebUpdateConfig {
    private static final int MAX_CONFIG_BYTES = 1024 * 1024;
    private WebUpdateConfig() {
    }

    static String readPublicKeyPem(Context context) throws WebUpdateException {
        return readWebUpdaterValue(context, "publicKey");
    }

    static String readMockServerUrl(Context context) throws WebUpdateException {
        return readWebUpdaterValue(context, "mockServerUrl");
    }

    private static String readWebUpdaterValue(Context context, String name) throws WebUpdateException {
        try (InputStream input = context.getAssets().open("capacitor.config.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
                // Checked after each 8 KiB chunk, so a file is rejected as soon as more than 1 MiB
                // has been read.
                if (output.size() > MAX_CONFIG_BYTES) {
                    throw new WebUpdateException("INVALID_PUBLIC_KEY", "Capacitor 配置文件过大");
                }
            }
            JSONObject config = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            JSONObject plugins = config.optJSONObject("plugins");
            JSONObject webUpdater = plugins == null ? null : plugins.optJSONObject("WebUpdater");
            return webUpdater == null ? "" : webUpdater.optString(name, "").trim();
        } catch (WebUpdateException error) {
            throw error;
        } catch (Exception error) {
            throw new WebUpdateException("INVALID_PUBLIC_KEY", "无法读取 Web 热更新配置", error);
        }
    }
}
