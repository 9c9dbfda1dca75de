// Stand-in for the Kuaishou login SDK (a sign-in service not to be had here): see README.
// Kuaishou's app answers the login request here.
package com.kwai.auth;

import android.app.Activity;
import android.os.Bundle;

public class KwaiHandlerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (KwaiAuthAPI.getInstance() != null) {
            KwaiAuthAPI.getInstance().handleResponse(getIntent());
        }
        finish();
    }
}
