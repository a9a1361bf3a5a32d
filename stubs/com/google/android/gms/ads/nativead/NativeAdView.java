// Stand-in for Google Mobile Ads (play-services-ads is not served here): the members this SDK calls.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/** Shows a native ad: reports its impression once attached, and a click on any registered asset view. */
public final class NativeAdView extends FrameLayout {
    private NativeAd nativeAd;
    private MediaView mediaView;
    private View headlineView;
    private View bodyView;
    private View iconView;
    private View callToActionView;
    private View starRatingView;

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAd getNativeAd() { return nativeAd; }

    public void setNativeAd(NativeAd ad) {
        nativeAd = ad;
        for (View view : new View[] {mediaView, headlineView, bodyView, iconView, callToActionView, starRatingView}) {
            if (view != null) view.setOnClickListener(clicked -> {
                if (nativeAd instanceof StandInNativeAd) ((StandInNativeAd) nativeAd).reportClick();
            });
        }
        if (isAttachedToWindow()) reportImpression();
    }

    public MediaView getMediaView() { return mediaView; }

    public void setMediaView(MediaView view) { mediaView = view; }

    public View getHeadlineView() { return headlineView; }

    public void setHeadlineView(View view) { headlineView = view; }

    public View getBodyView() { return bodyView; }

    public void setBodyView(View view) { bodyView = view; }

    public View getIconView() { return iconView; }

    public void setIconView(View view) { iconView = view; }

    public View getCallToActionView() { return callToActionView; }

    public void setCallToActionView(View view) { callToActionView = view; }

    public View getStarRatingView() { return starRatingView; }

    public void setStarRatingView(View view) { starRatingView = view; }

    /**
     * This stub reports the impression as soon as the view is attached with an ad set, whereas the
     * library waits until the ad is actually shown on screen.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        reportImpression();
    }

    private void reportImpression() {
        if (nativeAd instanceof StandInNativeAd) ((StandInNativeAd) nativeAd).reportImpression();
    }
}
