// Stand-in for Google Mobile Ads (play-services-ads is not served here): the members this SDK calls.
package com.google.android.gms.ads;

import android.content.Context;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeCustomFormatAd;
import com.google.android.gms.ads.nativead.StandInLoads;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Loads one ad of the formats registered: a native ad when one is registered, else a banner, else the
 * first custom format.
 */
public final class AdLoader {
    private final Builder builder;

    private AdLoader(Builder builder) {
        this.builder = builder;
    }

    public void loadAd(AdRequest request) {
        Builder b = builder;
        LoadAdError error = StandIn.invalid(b.adUnitId);
        StandIn.post(() -> {
            if (error != null) {
                if (b.adListener != null) b.adListener.onAdFailedToLoad(error);
            } else if (b.nativeListener != null) {
                b.nativeListener.onNativeAdLoaded(StandInLoads.nativeAd(b.adUnitId, b.adListener));
            } else if (b.bannerListener != null) {
                AdManagerAdView view = new AdManagerAdView(b.context);
                view.setAdUnitId(b.adUnitId);
                view.setAdSizes(b.bannerSizes);
                view.setAdListener(new AdListener() {
                    @Override public void onAdLoaded() { b.bannerListener.onAdManagerAdViewLoaded(view); }
                    @Override public void onAdClicked() { if (b.adListener != null) b.adListener.onAdClicked(); }
                    @Override public void onAdImpression() { if (b.adListener != null) b.adListener.onAdImpression(); }
                });
                // A plain AdRequest is swapped for an empty AdManagerAdRequest here, which drops
                // its targeting and extras; the real loader sends the request as it was given.
                view.loadAd(request instanceof AdManagerAdRequest ? (AdManagerAdRequest) request : new AdManagerAdRequest.Builder().build());
            } else if (!b.customFormats.isEmpty()) {
                Map.Entry<String, NativeCustomFormatAd.OnCustomFormatAdLoadedListener> first = b.customFormats.entrySet().iterator().next();
                first.getValue().onCustomFormatAdLoaded(StandInLoads.customFormatAd(
                        b.adUnitId, first.getKey(), b.adListener, b.customClickListeners.get(first.getKey())));
            } else if (b.adListener != null) {
                b.adListener.onAdFailedToLoad(new LoadAdError(3, "No fill", "com.google.android.gms.ads"));
            }
        });
    }

    public static final class Builder {
        private final Context context;
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeListener;
        private OnAdManagerAdViewLoadedListener bannerListener;
        private AdSize[] bannerSizes = {AdSize.BANNER};
        private final Map<String, NativeCustomFormatAd.OnCustomFormatAdLoadedListener> customFormats = new LinkedHashMap<>();
        private final Map<String, NativeCustomFormatAd.OnCustomClickListener> customClickListeners = new LinkedHashMap<>();
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            nativeListener = listener;
            return this;
        }

        public Builder forAdManagerAdView(OnAdManagerAdViewLoadedListener listener, AdSize... sizes) {
            bannerListener = listener;
            if (sizes.length > 0) bannerSizes = sizes;
            return this;
        }

        public Builder forCustomFormatAd(String formatId, NativeCustomFormatAd.OnCustomFormatAdLoadedListener listener,
                                         NativeCustomFormatAd.OnCustomClickListener clickListener) {
            customFormats.put(formatId, listener);
            customClickListeners.put(formatId, clickListener);
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            // Ignores the options, unlike the real SDK, which applies them to the native ads this
            // loader returns.
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
