// Stand-in for Google Mobile Ads (play-services-ads is not served here): the members this SDK calls.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.StandIn;

/**
 * A banner: a real view that shows the request's S2S ad string, or else the ad unit's name, size and
 * targeting, once loaded. Attached to a window it reports the
 * impression and the paid event, once per load; a tap reports a click.
 */
public final class AdManagerAdView extends FrameLayout {
    private String adUnitId;
    private AdSize[] adSizes = {AdSize.BANNER};
    private AdListener adListener;
    private OnPaidEventListener onPaidEventListener;
    private boolean loaded;
    private boolean impressionReported;

    public AdManagerAdView(Context context) {
        super(context);
        setOnClickListener(view -> {
            if (adListener != null && loaded) adListener.onAdClicked();
        });
    }

    public String getAdUnitId() { return adUnitId; }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public void setAdSizes(AdSize... sizes) { adSizes = sizes; }

    public AdSize getAdSize() { return adSizes.length > 0 ? adSizes[0] : null; }

    public AdListener getAdListener() { return adListener; }

    public void setAdListener(AdListener listener) { adListener = listener; }

    public void setOnPaidEventListener(OnPaidEventListener listener) { onPaidEventListener = listener; }

    public void loadAd(AdManagerAdRequest request) {
        LoadAdError error = StandIn.invalid(adUnitId);
        StandIn.post(() -> {
            if (error != null) {
                if (adListener != null) adListener.onAdFailedToLoad(error);
                return;
            }
            removeAllViews();
            TextView label = new TextView(getContext());
            label.setText(request.getAdString() != null ? request.getAdString()
                    : "Ad: " + adUnitId + " " + getAdSize() + " " + request.getCustomTargeting());
            addView(label);
            loaded = true;
            impressionReported = false;
            if (adListener != null) adListener.onAdLoaded();
            if (isAttachedToWindow()) reportImpression();
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loaded) reportImpression();
    }

    private void reportImpression() {
        if (impressionReported) return;
        impressionReported = true;
        if (adListener != null) adListener.onAdImpression();
        if (onPaidEventListener != null) onPaidEventListener.onPaidEvent(StandIn.PAID);
    }

    public void destroy() {
        loaded = false;
        removeAllViews();
    }
}
