// Stand-in for the one-key number login SDK (a sign-in service not to be had here): see README.
// The login page; the carrier's answer reaches it as an intent.
package com.gateway.numberauth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class NumberAuthActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NumberAuthHelper.current().page = this;
        NumberAuthHelper.current().answer(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        NumberAuthHelper.current().answer(intent);
    }

    @Override
    public void onBackPressed() {
        NumberAuthHelper.current().cancel();
        super.onBackPressed();
    }
}
