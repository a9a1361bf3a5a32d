// Stand-in for Amazon Publisher Services (the APS SDK is not served here): the members this SDK calls.
package com.amazon.device.ads;

import android.content.Context;

public final class AdRegistration {
    private static volatile AdRegistration instance;
    private final String appKey;
    private static boolean testing;
    private static boolean logging;
    private static boolean geoLocation;

    private AdRegistration(String appKey) {
        this.appKey = appKey;
    }

    /**
     * The context is ignored here; the APS SDK initializes itself with it.
     */
    public static AdRegistration getInstance(String appKey, Context context) {
        instance = new AdRegistration(appKey);
        return instance;
    }

    public static boolean isInitialized() { return instance != null; }

    public static void enableTesting(boolean enabled) { testing = enabled; }

    public static void enableLogging(boolean enabled) { logging = enabled; }

    public static void useGeoLocation(boolean enabled) { geoLocation = enabled; }
}
