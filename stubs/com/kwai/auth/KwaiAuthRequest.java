// Stand-in for the Kuaishou login SDK (a sign-in service not to be had here): see README.
package com.kwai.auth;

public class KwaiAuthRequest {

    final String state;
    final String scope;

    public KwaiAuthRequest(String state, String scope) {
        this.state = state;
        this.scope = scope;
    }
}
