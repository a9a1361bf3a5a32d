// Stand-in for Google IMA (the interactive media ads SDK is not served here): the members this SDK calls.
package com.google.ads.interactivemedia.v3.api;

public interface AdEvent {
    AdEventType getType();

    enum AdEventType {
        LOADED, STARTED, CONTENT_PAUSE_REQUESTED, CONTENT_RESUME_REQUESTED, CLICKED, ALL_ADS_COMPLETED, COMPLETED,
        PAUSED, RESUMED, SKIPPABLE_STATE_CHANGED, SKIPPED, AD_BREAK_STARTED, AD_BREAK_ENDED, TAPPED, AD_PROGRESS
    }

    interface AdEventListener {
        void onAdEvent(AdEvent adEvent);
    }
}
