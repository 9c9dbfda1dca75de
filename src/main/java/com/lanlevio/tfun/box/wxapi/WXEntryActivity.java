package com.lanlevio.tfun.box.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanlevio.tfun.box.MainActivity;

/**
 * WeChat answers the app at {@code <package>.wxapi.WXEntryActivity}; the reply is handed on to
 * MainActivity, whose new intent reaches the plugin and TFunWeChat.
 */
public class WXEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handOn(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handOn(intent);
    }

    private void handOn(Intent reply) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtras(reply);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
