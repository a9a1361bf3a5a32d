// Stand-in for Google Mobile Ads (play-services-ads is not served here): the members this SDK calls.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.StandInFullScreenAd;

public final class AppOpenAd extends StandInFullScreenAd {
    private AppOpenAd(String adUnitId) {
        super(adUnitId);
    }

    public static void load(Context context, String adUnitId, AdRequest request, AppOpenAdLoadCallback callback) {
        loadInto(context, adUnitId, callback, new AppOpenAd(adUnitId));
    }

    public void show(Activity activity) {
        // Ignores the activity: nothing is drawn, and the show is reported through to dismissal at
        // once.
        present(activity, null);
    }

    public abstract static class AppOpenAdLoadCallback extends AdLoadCallback<AppOpenAd> {}
}
