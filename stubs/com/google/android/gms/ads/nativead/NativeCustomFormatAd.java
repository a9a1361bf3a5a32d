// Stand-in for Google Mobile Ads' NativeCustomFormatAd (play-services-ads is not served here).
package com.google.android.gms.ads.nativead;

import android.view.View;

public interface NativeCustomFormatAd {
    /** Open Measurement of a custom format ad's view. */
    interface DisplayOpenMeasurement {
        void setView(View view);

        boolean start();
    }
}
