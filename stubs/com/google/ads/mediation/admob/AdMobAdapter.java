// Stand-in for Google's AdMob mediation adapter class (play-services-ads is not served here): its class
// keys the network extras of a request.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {}
}
