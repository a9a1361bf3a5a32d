// Stand-in for Google Mobile Ads (play-services-ads is not served here): the members this SDK calls.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

/** What the stand-in shares: answers on the main thread, and the value of every paid event. */
public final class StandIn {
    /** Each impression is paid 0.01 USD, precise. */
    public static final AdValue PAID = new AdValue(3, "USD", 10_000L);

    private StandIn() {}

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** A load fails with code 1 for an empty ad unit id, as the real SDK does for an invalid request. */
    public static LoadAdError invalid(String adUnitId) {
        return adUnitId == null || adUnitId.isEmpty()
                ? new LoadAdError(1, "Invalid ad unit id", "com.google.android.gms.ads") : null;
    }
}
