// Stand-in for the one-key number login SDK (a sign-in service not to be had here): see README.
package com.gateway.numberauth;

public interface TokenResultListener {

    /** @param result JSON: code, msg and, once the carrier answered, token */
    void onTokenSuccess(String result);

    /** @param result JSON: code and msg */
    void onTokenFailed(String result);
}
