// Stand-in for Amazon Publisher Services (the APS SDK is not served here): the members this SDK calls.
package com.amazon.device.ads;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A bid for the first size of a request: its price point, key values and creative are computed from
 * that size and its slot.
 */
public final class DTBAdResponse {
    private final DTBAdSize size;

    DTBAdResponse(DTBAdSize size) {
        this.size = size;
    }

    /** For example "320x50p3": the size and a price bucket from 1 to 9. */
    String pricePoint() {
        int bucket = Math.abs((size.getSlotUUID() + size.getWidth() + "x" + size.getHeight()).hashCode()) % 9 + 1;
        return size.getWidth() + "x" + size.getHeight() + "p" + bucket;
    }

    String bidInfo() {
        return "<div class=\"aps-ad\" data-slot=\"" + size.getSlotUUID() + "\">" + size.getWidth() + "x" + size.getHeight() + "</div>";
    }

    private Map<String, List<String>> params(String prefix) {
        Map<String, List<String>> params = new LinkedHashMap<>();
        params.put("amzn_b", Collections.singletonList(prefix + "-bid-" + size.getSlotUUID()));
        params.put("amzn_h", Collections.singletonList("aps.stand-in.invalid"));
        params.put("amznslots", Collections.singletonList(pricePoint()));
        params.put("amznp", Collections.singletonList(Integer.toString(pricePoint().length())));
        return params;
    }

    public Map<String, List<String>> getDefaultDisplayAdsRequestCustomParams() {
        return size.isVideo() ? Collections.emptyMap() : params("display");
    }

    public Map<String, List<String>> getDefaultVideoAdsRequestCustomParams() {
        return size.isVideo() ? params("video") : Collections.emptyMap();
    }
}
