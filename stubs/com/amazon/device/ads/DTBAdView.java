// Stand-in for Amazon Publisher Services (the APS SDK is not served here): the members this SDK calls.
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

/** Renders a bid's creative; attached to a window it fires the impression once, a tap is a click. */
public class DTBAdView extends FrameLayout {
    private final DTBAdBannerListener listener;
    private boolean loaded;
    private boolean impressionFired;

    public DTBAdView(Context context, DTBAdBannerListener listener) {
        super(context);
        this.listener = listener;
        setOnClickListener(view -> {
            if (loaded) listener.onAdClicked(this);
        });
    }

    public void fetchAd(String bidInfo) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (bidInfo == null || bidInfo.isEmpty()) {
                listener.onAdFailed(this);
                return;
            }
            TextView creative = new TextView(getContext());
            creative.setText(bidInfo);
            addView(creative);
            loaded = true;
            listener.onAdLoaded(this);
            if (isAttachedToWindow()) fireImpression();
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loaded) fireImpression();
    }

    private void fireImpression() {
        if (impressionFired) return;
        impressionFired = true;
        listener.onImpressionFired(this);
    }

    public void destroy() {
        loaded = false;
        removeAllViews();
    }
}
