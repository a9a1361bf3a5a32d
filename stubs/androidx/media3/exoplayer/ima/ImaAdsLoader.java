// Stand-in for media3's IMA extension (media3-exoplayer-ima is not served here): an AdsLoader that
// plays no ad media. Started for an ad tag, it hands the player an ad playback state with no ad groups,
// so content plays, and reports the IMA events of one ad to the listeners given: LOADED at once, the
// rest (pause content, started, completed, resume content, all completed) once the player plays. A tag
// whose URI contains "error" reports an ad error instead.
package androidx.media3.exoplayer.ima;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import androidx.media3.common.AdPlaybackState;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.source.ads.AdsLoader;
import androidx.media3.exoplayer.source.ads.AdsMediaSource;
import androidx.media3.common.AdViewProvider;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import java.io.IOException;

public final class ImaAdsLoader implements AdsLoader {
    private static final AdEvent.AdEventType[] ONE_AD = {
        AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED, AdEvent.AdEventType.STARTED,
        AdEvent.AdEventType.COMPLETED, AdEvent.AdEventType.CONTENT_RESUME_REQUESTED, AdEvent.AdEventType.ALL_ADS_COMPLETED,
    };

    private final AdEvent.AdEventListener adEventListener;
    private final AdErrorEvent.AdErrorListener adErrorListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Player player;
    private Player.Listener playListener;

    private ImaAdsLoader(Builder builder) {
        adEventListener = builder.adEventListener;
        adErrorListener = builder.adErrorListener;
    }

    @Override
    public void setPlayer(Player player) {
        this.player = player;
    }

    @Override
    public void release() {
        handler.removeCallbacksAndMessages(null);
        if (player != null && playListener != null) player.removeListener(playListener);
        player = null;
    }

    @Override
    public void setSupportedContentTypes(int... contentTypes) {}

    @Override
    public void start(AdsMediaSource adsMediaSource, DataSpec adTagDataSpec, Object adsId,
                      AdViewProvider adViewProvider, AdsLoader.EventListener eventListener) {
        handler.post(() -> eventListener.onAdPlaybackState(new AdPlaybackState(adsId)));
        if (adTagDataSpec.uri.toString().contains("error")) {
            AdError error = new AdError(1009, "The ad tag returned no ads");
            handler.post(() -> { if (adErrorListener != null) adErrorListener.onAdError(() -> error); });
            return;
        }
        report(AdEvent.AdEventType.LOADED);
        if (player != null && player.getPlayWhenReady()) {
            playAd();
        } else if (player != null) {
            playListener = new Player.Listener() {
                @Override
                public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                    if (!playWhenReady) return;
                    player.removeListener(this);
                    playAd();
                }
            };
            player.addListener(playListener);
        }
    }

    private void playAd() {
        for (AdEvent.AdEventType type : ONE_AD) report(type);
    }

    private void report(AdEvent.AdEventType type) {
        handler.post(() -> { if (adEventListener != null) adEventListener.onAdEvent(() -> type); });
    }

    @Override
    public void stop(AdsMediaSource adsMediaSource, AdsLoader.EventListener eventListener) {
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void handlePrepareComplete(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup) {}

    @Override
    public void handlePrepareError(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup, IOException exception) {}

    public static final class Builder {
        private AdEvent.AdEventListener adEventListener;
        private AdErrorEvent.AdErrorListener adErrorListener;

        /**
         * The context is ignored here; media3's builder keeps it to create the IMA SDK objects.
         */
        public Builder(Context context) {}

        public Builder setAdEventListener(AdEvent.AdEventListener listener) {
            adEventListener = listener;
            return this;
        }

        public Builder setAdErrorListener(AdErrorEvent.AdErrorListener listener) {
            adErrorListener = listener;
            return this;
        }

        /**
         * The settings are dropped here; media3's builder passes them on to the IMA SDK.
         */
        public Builder setImaSdkSettings(ImaSdkSettings settings) {
            return this;
        }

        public ImaAdsLoader build() {
            return new ImaAdsLoader(this);
        }
    }
}
