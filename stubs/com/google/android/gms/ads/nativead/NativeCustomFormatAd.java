// Stand-in for Google Mobile Ads (play-services-ads is not served here): the members this SDK calls.
package com.google.android.gms.ads.nativead;

import android.view.View;
import com.google.android.gms.ads.MediaContent;
import java.util.List;

public interface NativeCustomFormatAd {
    MediaContent getMediaContent();

    NativeAd.Image getImage(String assetName);

    DisplayOpenMeasurement getDisplayOpenMeasurement();

    CharSequence getText(String assetName);

    String getCustomFormatId();

    List<String> getAvailableAssetNames();

    void destroy();

    void performClick(String assetName);

    void recordImpression();

    /** Open Measurement of a custom format ad's view. */
    interface DisplayOpenMeasurement {
        void setView(View view);

        boolean start();
    }

    interface OnCustomClickListener {
        void onCustomClick(NativeCustomFormatAd ad, String assetName);
    }

    interface OnCustomFormatAdLoadedListener {
        void onCustomFormatAdLoaded(NativeCustomFormatAd ad);
    }
}
