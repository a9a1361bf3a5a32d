// Stand-in for Amazon Publisher Services (the APS SDK is not served here): the members this SDK calls.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

/** A bid request: answers on the main thread, with a bid for the first size that has a slot. */
public final class DTBAdRequest {
    private DTBAdSize[] sizes = new DTBAdSize[0];

    public DTBAdRequest(DTBAdNetworkInfo networkInfo) {}

    public void setSizes(DTBAdSize... sizes) {
        this.sizes = sizes;
    }

    public void loadAd(DTBAdCallback callback) {
        DTBAdSize[] requested = sizes;
        new Handler(Looper.getMainLooper()).post(() -> {
            for (DTBAdSize size : requested) {
                if (size.getSlotUUID() != null && !size.getSlotUUID().isEmpty()) {
                    callback.onSuccess(new DTBAdResponse(size));
                    return;
                }
            }
            callback.onFailure(new AdError("No bid for the requested sizes"));
        });
    }
}
