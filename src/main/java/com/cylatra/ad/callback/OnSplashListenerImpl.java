/*
 * Declares a smaller callback set than OnNativeListenerImpl, adding startJump and leaving out
 * request, completion, skip and reward callbacks.
 */
package com.cylatra.ad.callback;

public interface OnSplashListenerImpl {
    void onAdWillLoad(g.h.a.a.a media);
    void onAdDisplay(g.h.a.a.a media);
    void onAdClicked(g.h.a.a.a media);
    void onAdClosed(g.h.a.a.a media);
    void onAdFailed(g.h.a.a.a media, int code, String msg);
    void onAdTimeTick(long time);
    void startJump();
}
