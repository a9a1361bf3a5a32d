// Stand-in for Meta Audience Network (not served here): the members this SDK calls.
package com.facebook.ads;

import android.content.Context;
import java.util.LinkedHashSet;
import java.util.Set;

public final class AdSettings {
    private static final Set<String> testDevices = new LinkedHashSet<>();
    private static boolean testMode;

    private AdSettings() {}

    public static void addTestDevice(String deviceHash) { testDevices.add(deviceHash); }

    public static boolean isTestMode(Context context) { return testMode; }

    public static void setTestMode(boolean enabled) { testMode = enabled; }
}
