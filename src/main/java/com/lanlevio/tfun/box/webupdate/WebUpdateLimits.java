/*
 * Size, count and timeout caps. The manager adds MAX_UNCOMPRESSED_BYTES to the bundle size to
 * decide how much free space it needs.
 */
package com.lanlevio.tfun.box.webupdate;

final class WebUpdateLimits {

    static final long MAX_ZIP_BYTES = 50L * 1024 * 1024;
    static final long MAX_UNCOMPRESSED_BYTES = 150L * 1024 * 1024;
    static final int MAX_ZIP_ENTRIES = 5_000;
    static final int MAX_MANIFEST_BYTES = 64 * 1024;
    static final long PENDING_TIMEOUT_MS = 20_000;

    private WebUpdateLimits() {}
}
