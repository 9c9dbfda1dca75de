/*
 * Declares callbacks named for stages of an ad's life: request, load, display, click, close,
 * completion, skip, failure, launch, time ticks and reward verification. Most of them receive the
 * g.h.a.a.a instance involved.
 */
package com.cylatra.ad.callback;

public interface OnNativeListenerImpl {

    void onAdRequest(g.h.a.a.a media);
    void onAdWillLoad(g.h.a.a.a media);
    void onAdDisplay(g.h.a.a.a media);
    void onAdClicked(g.h.a.a.a media);
    void onAdClosed(g.h.a.a.a media);
    void onAdComplete(g.h.a.a.a media);
    void onAdSkipped(g.h.a.a.a media);
    void onAdFailed(g.h.a.a.a media, int code, String msg);
    void onAdShouldLaunch();
    void onAdTimeTick(long time);
    void onAdRewardVerify(g.h.a.a.a media, boolean hasReward, int adCount, String adCode, int adAmount, String mesage);
}
