// Stand-in for the Kuaishou login SDK (a sign-in service not to be had here): see README.
package com.kwai.auth;

public interface ILoginListener {

    void onSuccess(String code, String state);

    void onFailed(String state, int errCode, String errMsg);

    void onCancel();
}
