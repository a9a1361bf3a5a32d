// Stand-in for Meta Audience Network (not served here): the members this SDK calls.
package com.facebook.ads;

import android.content.Context;
import android.view.View;
import java.util.List;

/**
 * A native ad whose assets are named after its placement. Registered views log the impression once
 * attached and report a click when tapped.
 */
public class NativeAd implements Ad {
    private final String placementId;
    private NativeAdListener listener;
    private boolean impressionLogged;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    @Override public String getPlacementId() { return placementId; }

    public NativeLoadConfigBuilder buildLoadAdConfig() { return new NativeLoadConfigBuilder(); }

    public void loadAd(NativeLoadAdConfig config) {
        // The stub never calls onMediaDownloaded, which the real SDK fires once the media assets
        // are fetched.
        listener = config.listener;
        StandInLoad.load(this, listener);
    }

    public String getAdHeadline() { return "Headline of " + placementId; }

    public String getAdBodyText() { return "Body of " + placementId; }

    /**
     * Fixed text here; the real SDK returns the call to action sent with the ad.
     */
    public String getAdCallToAction() { return "Install"; }

    public Image getAdIcon() { return new Image("https://ads.stand-in.invalid/" + placementId + "/icon.png"); }

    public Image getAdCoverImage() { return new Image("https://ads.stand-in.invalid/" + placementId + "/cover.png"); }

    public void registerViewForInteraction(View view, MediaView mediaView, List<View> clickableViews) {
        View.OnClickListener click = clicked -> { if (listener != null) listener.onAdClicked(this); };
        if (clickableViews != null) for (View v : clickableViews) v.setOnClickListener(click);
        Runnable impression = () -> {
            if (impressionLogged || listener == null) return;
            impressionLogged = true;
            listener.onLoggingImpression(this);
        };
        if (view.isAttachedToWindow()) impression.run();
        else view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) { impression.run(); }
            @Override public void onViewDetachedFromWindow(View v) {}
        });
    }

    /**
     * Empty here, so the click listeners set by registerViewForInteraction stay; the real SDK
     * detaches them.
     */
    public void unregisterView() {}

    @Override public void destroy() {}

    /** An image asset. */
    public static final class Image {
        private final String url;

        Image(String url) { this.url = url; }

        public String getUrl() { return url; }
    }

    public final class NativeLoadConfigBuilder {
        private NativeAdListener listener;

        public NativeLoadConfigBuilder withAdListener(NativeAdListener listener) {
            this.listener = listener;
            return this;
        }

        public NativeLoadAdConfig build() { return new NativeLoadAdConfig(listener); }
    }

    public static final class NativeLoadAdConfig {
        final NativeAdListener listener;

        NativeLoadAdConfig(NativeAdListener listener) { this.listener = listener; }
    }
}
