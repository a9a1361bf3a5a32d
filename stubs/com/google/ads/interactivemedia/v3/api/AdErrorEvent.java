// Stand-in for Google IMA (the interactive media ads SDK is not served here): the members this SDK calls.
package com.google.ads.interactivemedia.v3.api;

public interface AdErrorEvent {
    AdError getError();

    interface AdErrorListener {
        void onAdError(AdErrorEvent adErrorEvent);
    }
}
