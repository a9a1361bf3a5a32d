// Stand-in for Google Mobile Ads (play-services-ads is not served here): the members this SDK calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.webkit.WebView;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import java.util.Collections;

public final class MobileAds {
    private static volatile InitializationStatus status;
    private static volatile RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

    private MobileAds() {}

    /** Initialises at once; the SDK itself is the one adapter, ready. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        AdapterStatus ready = new AdapterStatus() {
            @Override public State getInitializationState() { return State.READY; }
            @Override public String getDescription() { return "Ready"; }
            @Override public int getLatency() { return 0; }
        };
        status = () -> Collections.singletonMap("com.google.android.gms.ads.MobileAds", ready);
        StandIn.post(() -> listener.onInitializationComplete(status));
    }

    /** Null until initialize has been called. */
    public static InitializationStatus getInitializationStatus() { return status; }

    public static void setRequestConfiguration(RequestConfiguration configuration) { requestConfiguration = configuration; }

    public static RequestConfiguration getRequestConfiguration() { return requestConfiguration; }

    public static void registerWebView(WebView webView) {}
}
