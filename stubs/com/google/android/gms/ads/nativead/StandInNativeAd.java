// Stand-in for Google Mobile Ads (play-services-ads is not served here): the members this SDK calls.
package com.google.android.gms.ads.nativead;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.StandIn;
import java.util.Collections;
import java.util.List;

/**
 * The stand-in's native ad: assets named after the ad unit. Its [NativeAdView] reports the impression
 * (with the paid event) when attached and a click when an asset view is tapped, to the loader's listener.
 */
final class StandInNativeAd extends NativeAd {
    private final String adUnitId;
    private final AdListener adListener;
    private OnPaidEventListener onPaidEventListener;
    private boolean impressionReported;

    StandInNativeAd(String adUnitId, AdListener adListener) {
        this.adUnitId = adUnitId;
        this.adListener = adListener;
    }

    static Image image(String adUnitId, String name) {
        return new Image() {
            // Each call gives a new plain dark gray drawable instead of a downloaded creative, and
            // the URI names a host in the reserved invalid domain, so nothing can be fetched from
            // it.
            @Override public Drawable getDrawable() { return new ColorDrawable(Color.DKGRAY); }
            @Override public Uri getUri() { return Uri.parse("https://ads.stand-in.invalid/" + adUnitId + "/" + name + ".png"); }
            @Override public double getScale() { return 1.0; }
        };
    }

    static MediaContent media(Image image) {
        return new MediaContent() {
            // The media content always reports a fixed 16:9 ratio and no video, whatever aspect
            // ratio was requested in the options.
            @Override public float getAspectRatio() { return 16f / 9f; }
            @Override public boolean hasVideoContent() { return false; }
            @Override public Drawable getMainImage() { return image.getDrawable(); }
        };
    }

    @Override public String getHeadline() { return "Headline of " + adUnitId; }

    @Override public String getBody() { return "Body of " + adUnitId; }

    @Override public String getAdvertiser() { return "Advertiser of " + adUnitId; }

    @Override public String getCallToAction() { return "Open"; }

    @Override public Image getIcon() { return image(adUnitId, "icon"); }

    @Override public Double getStarRating() { return 4.5; }

    @Override public MediaContent getMediaContent() { return media(image(adUnitId, "main")); }

    @Override public List<Image> getImages() { return Collections.singletonList(image(adUnitId, "main")); }

    @Override public void setOnPaidEventListener(OnPaidEventListener listener) { onPaidEventListener = listener; }

    @Override public void destroy() {}

    void reportImpression() {
        if (impressionReported) return;
        impressionReported = true;
        if (adListener != null) adListener.onAdImpression();
        // The paid event always carries the fixed StandIn.PAID value and fires at most once per
        // ad, directly after the impression.
        if (onPaidEventListener != null) onPaidEventListener.onPaidEvent(StandIn.PAID);
    }

    void reportClick() {
        if (adListener != null) adListener.onAdClicked();
    }
}
