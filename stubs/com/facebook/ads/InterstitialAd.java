// Stand-in for Meta Audience Network (not served here): the members this SDK calls.
package com.facebook.ads;

import android.content.Context;

/** Shown, it reports displayed, the impression and dismissed. */
public class InterstitialAd implements Ad {
    private final String placementId;
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    @Override public String getPlacementId() { return placementId; }

    public InterstitialLoadConfigBuilder buildLoadAdConfig() { return new InterstitialLoadConfigBuilder(); }

    public void loadAd(InterstitialLoadAdConfig config) {
        listener = config.listener;
        StandInLoad.load(this, new AdListener() {
            @Override public void onError(Ad ad, AdError error) { if (listener != null) listener.onError(ad, error); }
            @Override public void onAdLoaded(Ad ad) { loaded = true; if (listener != null) listener.onAdLoaded(ad); }
            @Override public void onAdClicked(Ad ad) {}
            @Override public void onLoggingImpression(Ad ad) {}
        });
    }

    public boolean show() {
        if (!loaded) return false;
        loaded = false;
        StandInLoad.post(() -> {
            if (listener == null) return;
            listener.onInterstitialDisplayed(this);
            listener.onLoggingImpression(this);
            listener.onInterstitialDismissed(this);
        });
        return true;
    }

    @Override public void destroy() { loaded = false; }

    public final class InterstitialLoadConfigBuilder {
        private InterstitialAdListener listener;

        public InterstitialLoadConfigBuilder withAdListener(InterstitialAdListener listener) {
            this.listener = listener;
            return this;
        }

        public InterstitialLoadAdConfig build() { return new InterstitialLoadAdConfig(listener); }
    }

    public static final class InterstitialLoadAdConfig {
        final InterstitialAdListener listener;

        InterstitialLoadAdConfig(InterstitialAdListener listener) { this.listener = listener; }
    }
}
