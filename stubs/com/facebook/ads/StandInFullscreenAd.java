// Stand-in for Meta Audience Network (not served here): the members this SDK calls.
package com.facebook.ads;

import java.util.function.Consumer;

/** What the stand-in's full-screen ads share: the placement, the load, and one show per load. */
abstract class StandInFullscreenAd<L extends AdListener> implements Ad {
    private final String placementId;
    private L listener;
    private boolean loaded;

    StandInFullscreenAd(String placementId) {
        this.placementId = placementId;
    }

    @Override public String getPlacementId() { return placementId; }

    void load(L listener) {
        this.listener = listener;
        StandInLoad.load(this, new AdListener() {
            @Override public void onError(Ad ad, AdError error) { if (listener != null) listener.onError(ad, error); }
            @Override public void onAdLoaded(Ad ad) { loaded = true; if (listener != null) listener.onAdLoaded(ad); }
            @Override public void onAdClicked(Ad ad) {}
            @Override public void onLoggingImpression(Ad ad) {}
        });
    }

    /** Reports the show to the listener; false when no load is waiting to be shown. */
    boolean show(Consumer<L> shown) {
        if (!loaded) return false;
        loaded = false;
        StandInLoad.post(() -> { if (listener != null) shown.accept(listener); });
        return true;
    }

    @Override public void destroy() { loaded = false; }
}
