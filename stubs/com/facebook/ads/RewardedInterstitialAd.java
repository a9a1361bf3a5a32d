// Stand-in for Meta Audience Network (not served here): the members this SDK calls.
package com.facebook.ads;

import android.content.Context;

/** Shown, it reports the impression, completed and closed. */
public class RewardedInterstitialAd extends StandInFullscreenAd<RewardedInterstitialAdListener> {
    public RewardedInterstitialAd(Context context, String placementId) {
        super(placementId);
    }

    public RewardedInterstitialLoadConfigBuilder buildLoadAdConfig() { return new RewardedInterstitialLoadConfigBuilder(); }

    public void loadAd(RewardedInterstitialLoadAdConfig config) { load(config.listener); }

    public RewardedInterstitialShowConfigBuilder buildShowAdConfig() { return new RewardedInterstitialShowConfigBuilder(); }

    /**
     * The config is ignored and nothing is displayed; the real SDK shows a full-screen ad and
     * reports completion and closing as the user watches it.
     */
    public boolean show(RewardedInterstitialShowAdConfig config) {
        return show(listener -> {
            listener.onLoggingImpression(this);
            listener.onRewardedInterstitialCompleted();
            listener.onRewardedInterstitialClosed();
        });
    }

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
