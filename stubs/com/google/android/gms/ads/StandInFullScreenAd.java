// Stand-in for Google Mobile Ads (play-services-ads is not served here): the members this SDK calls.
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;

/**
 * What the stand-in's full-screen ads share: a load that answers on the main thread, and a show that
 * reports shown, impression, the paid event, the reward (for rewarded ads) and dismissed.
 */
public abstract class StandInFullScreenAd {
    private final String adUnitId;
    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;

    protected StandInFullScreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() { return adUnitId; }

    public FullScreenContentCallback getFullScreenContentCallback() { return fullScreenContentCallback; }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) { fullScreenContentCallback = callback; }

    public OnPaidEventListener getOnPaidEventListener() { return onPaidEventListener; }

    public void setOnPaidEventListener(OnPaidEventListener listener) { onPaidEventListener = listener; }

    protected static <T extends StandInFullScreenAd> void loadInto(
            Context context, String adUnitId, AdLoadCallback<T> callback, T ad) {
        LoadAdError error = StandIn.invalid(adUnitId);
        StandIn.post(() -> {
            if (error != null) callback.onAdFailedToLoad(error);
            else callback.onAdLoaded(ad);
        });
    }

    /** Shows a rewarded ad: the viewer earns one "reward" when it has played. */
    protected void presentRewarded(Activity activity, OnUserEarnedRewardListener listener) {
        present(activity, () -> listener.onUserEarnedReward(new com.google.android.gms.ads.rewarded.RewardItem() {
            @Override public int getAmount() { return 1; }
            @Override public String getType() { return "reward"; }
        }));
    }

    protected void present(Activity activity, Runnable reward) {
        StandIn.post(() -> {
            FullScreenContentCallback callback = fullScreenContentCallback;
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
                callback.onAdImpression();
            }
            if (onPaidEventListener != null) onPaidEventListener.onPaidEvent(StandIn.PAID);
            if (reward != null) reward.run();
            if (callback != null) callback.onAdDismissedFullScreenContent();
        });
    }
}
