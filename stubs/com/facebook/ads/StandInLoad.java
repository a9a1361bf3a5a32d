// Stand-in for Meta Audience Network (not served here): the members this SDK calls.
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

/** What the stand-in's ads share: a load that answers on the main thread, no fill for an empty placement. */
final class StandInLoad {
    private StandInLoad() {}

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static void load(Ad ad, AdListener listener) {
        post(() -> {
            if (listener == null) return;
            if (ad.getPlacementId() == null || ad.getPlacementId().isEmpty()) listener.onError(ad, AdError.NO_FILL);
            else listener.onAdLoaded(ad);
        });
    }
}
