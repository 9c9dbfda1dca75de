/*
 * Checked exception that pairs a readable message with a code such as SIZE_MISMATCH or
 * DOWNLOAD_FAILED, which callers read through getCode.
 */
package com.lanlevio.tfun.box.webupdate;

/** Update failure carrying a stable error code. */
public final class WebUpdateException extends Exception {
    private final String code;

    public WebUpdateException(String code, String message) {
        super(message);
        this.code = code;
    }

    public WebUpdateException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
