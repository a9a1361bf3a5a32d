// Stand-in for Google Mobile Ads (play-services-ads is not served here): the members this SDK calls.
package com.google.android.gms.ads.query;

import android.content.Context;
import android.util.Base64;
import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.StandIn;
import java.nio.charset.StandardCharsets;

/** A server-to-server signal: the ad format and ad unit it was generated for, in Base64. */
public final class QueryInfo {
    private final String query;

    private QueryInfo(String query) {
        this.query = query;
    }

    public String getQuery() { return query; }

    public static void generate(Context context, AdFormat format, AdRequest request, String adUnitId,
                                QueryInfoGenerationCallback callback) {
        StandIn.post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                callback.onFailure("Invalid ad unit id");
                return;
            }
            String signal = format.name() + ":" + adUnitId;
            callback.onSuccess(new QueryInfo(Base64.encodeToString(
                    signal.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.URL_SAFE)));
        });
    }
}
