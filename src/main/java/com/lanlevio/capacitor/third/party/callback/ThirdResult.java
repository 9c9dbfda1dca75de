package com.lanlevio.capacitor.third.party.callback;

/**
 * How an SDK helper answers one call.
 */
public interface ThirdResult {

    /**
     * @param result a Map of the answer's fields, another value, or null for none
     */
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}
