// Stand-in for Amazon Publisher Services (the APS SDK is not served here): the members this SDK calls.
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/** Shown, it reports open, the impression and close. */
public class DTBAdInterstitial {
    private final Context context;
    private final DTBAdInterstitialListener listener;
    private boolean loaded;

    public DTBAdInterstitial(Context context, DTBAdInterstitialListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void fetchAd(String bidInfo) {
        new Handler(Looper.getMainLooper()).post(() -> {
            View view = new View(context);
            if (bidInfo == null || bidInfo.isEmpty()) {
                listener.onAdFailed(view);
            } else {
                loaded = true;
                listener.onAdLoaded(view);
            }
        });
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            View view = new View(context);
            listener.onAdOpen(view);
            listener.onImpressionFired(view);
            listener.onAdClosed(view);
        });
    }
}
