// Stand-in for Amazon Publisher Services (the APS SDK is not served here): the members this SDK calls.
package com.amazon.device.ads;

public final class SDKUtilities {
    private SDKUtilities() {}

    public static String getPricePoint(DTBAdResponse response) { return response.pricePoint(); }

    public static String getBidInfo(DTBAdResponse response) { return response.bidInfo(); }
}
