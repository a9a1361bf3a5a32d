// Stand-in for Meta Audience Network (not served here): the members this SDK calls.
package com.facebook.ads;

import android.content.Context;

/** Shown, it reports the impression, completed and closed. */
public class RewardedInterstitialAd implements Ad {
    private final String placementId;
    private RewardedInterstitialAdListener listener;
    private boolean loaded;

    public RewardedInterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    @Override public String getPlacementId() { return placementId; }

    public RewardedInterstitialLoadConfigBuilder buildLoadAdConfig() { return new RewardedInterstitialLoadConfigBuilder(); }

    public void loadAd(RewardedInterstitialLoadAdConfig config) {
        listener = config.listener;
        StandInLoad.load(this, new AdListener() {
            @Override public void onError(Ad ad, AdError error) { if (listener != null) listener.onError(ad, error); }
            @Override public void onAdLoaded(Ad ad) { loaded = true; if (listener != null) listener.onAdLoaded(ad); }
            @Override public void onAdClicked(Ad ad) {}
            @Override public void onLoggingImpression(Ad ad) {}
        });
    }

    public RewardedInterstitialShowConfigBuilder buildShowAdConfig() { return new RewardedInterstitialShowConfigBuilder(); }

    public boolean show(RewardedInterstitialShowAdConfig config) {
        if (!loaded) return false;
        loaded = false;
        StandInLoad.post(() -> {
            if (listener == null) return;
            listener.onLoggingImpression(this);
            listener.onRewardedInterstitialCompleted();
            listener.onRewardedInterstitialClosed();
        });
        return true;
    }

    @Override public void destroy() { loaded = false; }

    public final class RewardedInterstitialLoadConfigBuilder {
        private RewardedInterstitialAdListener listener;

        public RewardedInterstitialLoadConfigBuilder withAdListener(RewardedInterstitialAdListener listener) {
            this.listener = listener;
            return this;
        }

        public RewardedInterstitialLoadAdConfig build() { return new RewardedInterstitialLoadAdConfig(listener); }
    }

    public static final class RewardedInterstitialLoadAdConfig {
        final RewardedInterstitialAdListener listener;

        RewardedInterstitialLoadAdConfig(RewardedInterstitialAdListener listener) { this.listener = listener; }
    }

    public static final class RewardedInterstitialShowConfigBuilder {
        public RewardedInterstitialShowConfigBuilder withAppOrientation(int orientation) { return this; }

        public RewardedInterstitialShowAdConfig build() { return new RewardedInterstitialShowAdConfig(); }
    }

    public static final class RewardedInterstitialShowAdConfig {}
}
