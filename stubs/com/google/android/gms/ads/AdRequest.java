// Stand-in for Google Mobile Ads (play-services-ads is not served here): the members this SDK calls.
package com.google.android.gms.ads;

import android.os.Bundle;
import java.util.List;
import java.util.Map;

/** A request's targeting, extras and the S2S ad string, as the builder set them. */
public class AdRequest {
    private final Map<String, List<String>> customTargeting;
    private final Map<Class<?>, Bundle> networkExtras;
    private final String publisherProvidedId;
    private final String adString;

    protected AdRequest(Map<String, List<String>> customTargeting, Map<Class<?>, Bundle> networkExtras,
                        String publisherProvidedId, String adString) {
        this.customTargeting = customTargeting;
        this.networkExtras = networkExtras;
        this.publisherProvidedId = publisherProvidedId;
        this.adString = adString;
    }

    public Map<String, List<String>> getCustomTargeting() { return customTargeting; }

    public Bundle getNetworkExtrasBundle(Class<?> adapterClass) { return networkExtras.get(adapterClass); }

    public String getPublisherProvidedId() { return publisherProvidedId; }

    public String getAdString() { return adString; }
}
