/*
 * Downloads a file over HTTP(S) into a local file and insists that the body be exactly the
 * expected number of bytes. Redirects are followed by hand, up to five hops, so that each hop is
 * checked against the WebUpdateNetworkPolicy. The four-argument overload applies the HTTPS-only
 * policy. Progress goes to the listener at 0, at each change of whole percent, and at 100 on
 * success. Failures come out as WebUpdateException codes, with I/O and runtime errors wrapped as
 * DOWNLOAD_FAILED, and the connection is disconnected in the finally block.
 */
package com.lanlevio.tfun.box.webupdate;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

final class WebUpdateDownloader {

    interface ProgressListener {
        void onProgress(long done, long total, int percentage);
    }

    void download(String url, File output, long expectedSize, ProgressListener listener)
            throws WebUpdateException {
        download(url, output, expectedSize, listener, WebUpdateNetworkPolicy.httpsOnly());
    }

    void download(
            String url,
            File output,
            long expectedSize,
            ProgressListener listener,
            WebUpdateNetworkPolicy policy
    ) throws WebUpdateException {
        HttpURLConnection connection = null;
        try {
            URL target = new URL(url);
            int redirects = 0;
            // The counter allows at most five followed redirects, so at most six requests: a 3xx
            // seen when redirects is already 5 throws instead of looping.
            while (redirects <= 5) {
                // A malformed URL makes URI.create throw an unchecked exception, which the outer
                // catch reports as DOWNLOAD_FAILED.
                if (!policy.allows(URI.create(target.toString()))) {
                    throw new WebUpdateException("INSECURE_URL", "Web 更新下载地址必须使用 HTTPS");
                }
                connection = (HttpURLConnection) target.openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15_000);
                connection.setReadTimeout(60_000);
                // Asking for an uncompressed body means the counted bytes are the stored file's
                // bytes, so the size checks compare like with like.
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.setRequestProperty("User-Agent", "Butter-WebUpdater/1");
                int code = connection.getResponseCode();
                if (code >= 300 && code < 400) {
                    // Redirects are followed manually so every hop is checked against the policy.
                    String location = connection.getHeaderField("Location");
                    connection.disconnect();
                    // Clearing the reference keeps the finally block from disconnecting an already
                    // closed connection if the next step throws.
                    connection = null;
                    if (location == null || redirects == 5) {
                        throw new WebUpdateException("DOWNLOAD_FAILED", "Web 更新下载重定向无效");
                    }
                    // Resolving against the current URL lets a relative Location header work.
                    target = new URL(target, location);
                    redirects++;
                    continue;
                }
                if (code != 200) {
                    throw new WebUpdateException("DOWNLOAD_FAILED", "Web 更新下载失败，HTTP " + code);
                }
                // A value of -1 means the length is unknown, so the header is checked only when
                // the server declares it.
                long declaredLength = connection.getContentLength();
                if (declaredLength >= 0 && declaredLength != expectedSize) {
                    throw new WebUpdateException("SIZE_MISMATCH", "Web 更新包响应大小不匹配");
                }
                listener.onProgress(0, expectedSize, 0);
                long written = 0;
                try (BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
                     BufferedOutputStream stream =
                             new BufferedOutputStream(new FileOutputStream(output))) {
                    byte[] buffer = new byte[64 * 1024];
                    int lastPercent = -1;
                    int length;
                    while ((length = input.read(buffer)) != -1) {
                        written += length;
                        // The overflow check runs before the write, so the file never gets more
                        // than expectedSize bytes. With expectedSize 0, any byte throws here,
                        // which also keeps the percent division below from dividing by zero.
                        if (written > expectedSize) {
                            throw new WebUpdateException("SIZE_MISMATCH", "Web 更新包实际大小超过 Manifest");
                        }
                        stream.write(buffer, 0, length);
                        // Example: expectedSize 1,000,000 with 65,536 bytes written gives 6553600
                        // / 1000000 = 6 percent.
                        int percent = (int) Math.min(100, written * 100L / expectedSize);
                        // Callbacks fire only when the whole percent changes, so there are at most
                        // about 101 of them however small the reads.
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            listener.onProgress(written, expectedSize, percent);
                        }
                    }
                }
                // This catches a body cut short, which the per-chunk overflow check cannot see.
                if (written != expectedSize) {
                    throw new WebUpdateException("SIZE_MISMATCH", "Web 更新包实际大小与 Manifest 不一致");
                }
                listener.onProgress(written, expectedSize, 100);
                return;
            }
        } catch (WebUpdateException exception) {
            throw exception;
        } catch (IOException | RuntimeException exception) {
            throw new WebUpdateException("DOWNLOAD_FAILED", "Web 更新包下载失败", exception);
        } finally {
            // On success the connection is still set, so it is disconnected here after the return.
            if (connection != null) connection.disconnect();
        }
    }
}
