/*
 * Creates a SplashAdView for each Flutter platform-view request. It passes on the activity and
 * plugin held since construction, not the Context Flutter supplies, together with the decoded
 * creation arguments.
 */
package com.lanlevio.ad.splash;

import android.app.Activity;
import android.content.Context;

import g.i.a.a;

import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public class SplashViewFactory extends PlatformViewFactory {
    private final Activity activity;
    private final a plugin;

    public SplashViewFactory(Activity activity, a plugin) {
        // StandardMessageCodec decodes the creation parameters sent from Dart, and these arrive in
        // create as args.
        super(StandardMessageCodec.INSTANCE);
        this.plugin = plugin;
        this.activity = activity;

    }
    @Override
    public PlatformView create(Context context, int id, Object args) {
        // Unchecked cast: args must be a Map holding AdPosId. A null args fails inside
        // SplashAdView on paramsObj.get.
        final Map<String, Object> paramsObj = (Map<String, Object>) args;
        return new SplashAdView(activity,plugin,id,paramsObj);
    }
}
