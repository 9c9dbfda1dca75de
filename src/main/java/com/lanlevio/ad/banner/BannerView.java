/*
 * Builds a Flutter platform view around a FrameLayout. The constructor reads AdPosId, Width and
 * Height from the creation map and gives a new g.h.a.a.a the parsed sizes through x. It then
 * passes the activity, AdPosId and container to the d_2 from g.h.a.b.d_2.e().g() and calls c with
 * a callback whose onAdClosed and onAdFailed both call plugin.a(). getView returns the container,
 * and dispose does nothing.
 */
package com.lanlevio.ad.banner;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import g.h.a.f.d_2;
import g.i.a.a;

import io.flutter.plugin.platform.PlatformView;

import java.util.Map;

public class BannerView implements PlatformView {

    private FrameLayout container;
    private Activity activity;

    BannerView(Activity activity, a plugin, int viewId, Map<String,Object> paramsObj) {
        this.activity = activity;
        container = new FrameLayout(activity);
        // AdPosId, Height and Width must all be present and non-null; otherwise toString throws
        // NullPointerException and view creation fails.
        String adPosId = paramsObj.get("AdPosId").toString();
        String adHeight = paramsObj.get("Height").toString();
        String adWidth = paramsObj.get("Width").toString();
        g.h.a.a.a adMedia = new g.h.a.a.a();
        adMedia.A(1);
        adMedia.G(true);
        adMedia.z(false);
        // The values must parse as floats. An Integer 320 becomes "320" and a Double 320.0 becomes
        // "320.0", and both parse; an empty or non-numeric string throws NumberFormatException.
        float desired_width = Float.parseFloat(adWidth);
        float desired_height = Float.parseFloat(adHeight);
        adMedia.x(desired_width, desired_height);
        d_2 bannerLoader = g.h.a.b.d_2.e().g();
        bannerLoader.f(activity);
        // 广告位
        bannerLoader.g(adPosId);
        // 广告父布局
        bannerLoader.h(container);
        // 加载
        bannerLoader.c(adMedia, new com.cylatra.ad.callback.a() {
            @Override
            public void onAdClosed(g.h.a.a.a media) {
                plugin.a();
            }

            @Override
            public void onAdFailed(g.h.a.a.a media, int code, String msg) {
                plugin.a();
            }
        });
    }

    @Override
    public View getView() {
        return container;
    }

    @Override
    public void dispose() {

    }
}
