// Stand-in for Meta Audience Network (not served here): the members this SDK calls.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

/** A banner: a real view. Attached to a window it logs the impression once; a tap is a click. */
public class AdView extends FrameLayout implements Ad {
    private final String placementId;
    private AdListener listener;
    private boolean loaded;
    private boolean impressionLogged;

    /**
     * The adSize argument is ignored here, while the real AdView sizes its banner by the AdSize it
     * is given.
     */
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        setOnClickListener(view -> {
            if (loaded && listener != null) listener.onAdClicked(this);
        });
    }

    @Override public String getPlacementId() { return placementId; }

    public AdViewLoadConfigBuilder buildLoadAdConfig() { return new AdViewLoadConfigBuilder(); }

    public void loadAd(AdViewLoadConfig config) {
        listener = config.listener;
        StandInLoad.load(this, new AdListener() {
            @Override public void onError(Ad ad, AdError error) { if (listener != null) listener.onError(ad, error); }
            @Override public void onAdLoaded(Ad ad) {
                loaded = true;
                TextView label = new TextView(getContext());
                label.setText("Ad: " + placementId);
                addView(label);
                if (listener != null) listener.onAdLoaded(ad);
                if (isAttachedToWindow()) logImpression();
            }
            @Override public void onAdClicked(Ad ad) {}
            @Override public void onLoggingImpression(Ad ad) {}
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loaded) logImpression();
    }

    private void logImpression() {
        if (impressionLogged) return;
        impressionLogged = true;
        if (listener != null) listener.onLoggingImpression(this);
    }

    /**
     * This only stops clicks and later impressions, keeping the label and listener; the real
     * destroy releases the view's resources.
     */
    @Override public void destroy() { loaded = false; }

    public final class AdViewLoadConfigBuilder {
        private AdListener listener;

        public AdViewLoadConfigBuilder withAdListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        public AdViewLoadConfig build() { return new AdViewLoadConfig(listener); }
    }

    public static final class AdViewLoadConfig {
        final AdListener listener;

        AdViewLoadConfig(AdListener listener) { this.listener = listener; }
    }
}
