// Stand-in for Google Mobile Ads (play-services-ads is not served here): the members this SDK calls.
package com.google.android.gms.ads.nativead;

import android.view.View;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.MediaContent;
import java.util.Arrays;
import java.util.List;

/** The stand-in's custom format ad: a headline, a body and an image named after the ad unit and format. */
final class StandInCustomFormatAd implements NativeCustomFormatAd {
    private final String adUnitId;
    private final String formatId;
    private final AdListener adListener;
    private final OnCustomClickListener clickListener;
    private boolean impressionReported;

    StandInCustomFormatAd(String adUnitId, String formatId, AdListener adListener, OnCustomClickListener clickListener) {
        this.adUnitId = adUnitId;
        this.formatId = formatId;
        this.adListener = adListener;
        this.clickListener = clickListener;
    }

    @Override public MediaContent getMediaContent() { return StandInNativeAd.media(getImage("image")); }

    @Override
    public NativeAd.Image getImage(String assetName) {
        return "image".equals(assetName) ? StandInNativeAd.image(adUnitId, formatId) : null;
    }

    @Override
    public DisplayOpenMeasurement getDisplayOpenMeasurement() {
        return new DisplayOpenMeasurement() {
            // The view is ignored and start always returns true here, whereas the library measures
            // the given view and its start can report failure.
            @Override public void setView(View view) {}
            @Override public boolean start() { return true; }
        };
    }

    @Override
    public CharSequence getText(String assetName) {
        switch (assetName) {
            case "headline": return "Headline of " + adUnitId;
            case "body": return "Body of " + formatId;
            default: return null;
        }
    }

    @Override public String getCustomFormatId() { return formatId; }

    @Override public List<String> getAvailableAssetNames() { return Arrays.asList("headline", "body", "image"); }

    /**
     * This does nothing here, whereas the library releases the ad's resources.
     */
    @Override public void destroy() {}

    @Override
    public void performClick(String assetName) {
        if (clickListener != null) clickListener.onCustomClick(this, assetName);
        if (adListener != null) adListener.onAdClicked();
    }

    @Override
    public void recordImpression() {
        if (impressionReported) return;
        impressionReported = true;
        if (adListener != null) adListener.onAdImpression();
    }
}
