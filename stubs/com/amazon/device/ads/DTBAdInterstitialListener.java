// Stand-in for Amazon Publisher Services (the APS SDK is not served here): the members this SDK calls.
package com.amazon.device.ads;

import android.view.View;

public interface DTBAdInterstitialListener {
    void onAdLoaded(View view);

    void onAdFailed(View view);

    void onAdClicked(View view);

    void onAdLeftApplication(View view);

    void onAdOpen(View view);

    void onAdClosed(View view);

    void onImpressionFired(View view);
}
