/*
 * Builds a full-screen Flutter platform view. A FrameLayout is set to MATCH_PARENT, and a
 * g.h.a.a.a is given the display's pixel width and height through r. The f_2 from d_2.e().h()
 * receives the activity, container and AdPosId before c is called with a b callback. startJump
 * calls plugin.c(), failures go only to e_2.b, and the other callbacks do nothing. dispose calls
 * f() and drops the container.
 */
package com.lanlevio.ad.splash;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.cylatra.ad.callback.b;

import g.h.a.b.d_2;
import g.h.a.e.e_2;
import g.h.a.f.f_2;
import g.i.a.a;

import io.flutter.plugin.platform.PlatformView;

import java.util.Map;

public class SplashAdView implements PlatformView {
    private FrameLayout container;
    private Activity activity;
    SplashAdView(Activity activity,a plugin,int viewId,Map<String,Object> paramsObj) {
        // A missing or null AdPosId throws NullPointerException here, before any view is built.
        String adPosId = paramsObj.get("AdPosId").toString();
        System.out.println("SplashAdViewadPostId"+adPosId);
        this.activity = activity;
        container = new FrameLayout(activity);
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(layoutParams);
        // width fullWidth
        int width = this.activity.getResources().getDisplayMetrics().widthPixels;
        // height fullHeight
        int height =  this.activity.getResources().getDisplayMetrics().heightPixels;
        // 定义全面屏开屏
        g.h.a.a.a adMedia = new g.h.a.a.a();
        adMedia.r(width,height);
        f_2 splashLoader = d_2.e().h();
        splashLoader.h(this.activity);
        splashLoader.j(container);
        splashLoader.i(adPosId);
        splashLoader.c(adMedia, new b() {

            @Override
            public void onAdDisplay(g.h.a.a.a media) {
            }

            @Override
            public void onAdClicked(g.h.a.a.a media) {
            }

            @Override
            public void onAdFailed(g.h.a.a.a media, int code, String msg) {
                // Code and message go to e_2.b in two separate calls. Nothing reaches the plugin
                // on failure, so Dart is not told of it by this callback.
                e_2.b("onAdFailed"+code);
                e_2.b("onAdFailed"+msg);
            }

            @Override
            public void startJump() {
                // The only callback here that reaches the plugin.
                plugin.c();
            }

            @Override
            public void onAdDisable() {
            }
        });
    }

    @Override
    public View getView() {
        return container;
    }

    @Override
    public void dispose() {

        // Calls f() on whatever d_2.e().h() returns at dispose time, not on the splashLoader
        // reference used in the constructor.
        d_2.e().h().f();
        // After dispose, getView returns null.
        container = null;
    }
}
