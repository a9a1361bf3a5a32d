// Stand-in for Google Mobile Ads (play-services-ads is not served here): the members this SDK calls.
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.AdListener;

/** Creates the stand-in's native and custom format ads for AdLoader. */
public final class StandInLoads {
    private StandInLoads() {}

    public static NativeAd nativeAd(String adUnitId, AdListener adListener) {
        return new StandInNativeAd(adUnitId, adListener);
    }

    public static NativeCustomFormatAd customFormatAd(String adUnitId, String formatId, AdListener adListener,
                                                      NativeCustomFormatAd.OnCustomClickListener clickListener) {
        return new StandInCustomFormatAd(adUnitId, formatId, adListener, clickListener);
    }
}
