/*
 * Each load goes to one inner GarteBexAdapter, with the caller's callback swapped for a wrapper.
 * When the inner adapter succeeds, the wrapper puts the ad inside the matching Direct wrapper and
 * reports that instead. Failures pass through unchanged. The MediationCallback the caller returns
 * from onSuccess goes back to the inner adapter, so ad events reach the caller as they would for a
 * plain load.
 */
package com.gartebex.sdk.mediation.gartebex

import android.content.Context
import androidx.annotation.Keep
import com.gartebex.sdk.mediation.AdError
import com.gartebex.sdk.mediation.Adapter
import com.gartebex.sdk.mediation.InitializationCompleteCallback
import com.gartebex.sdk.mediation.MediationAdConfiguration
import com.gartebex.sdk.mediation.MediationAdLoadCallback
import com.gartebex.sdk.mediation.MediationBannerAd
import com.gartebex.sdk.mediation.MediationCallback
import com.gartebex.sdk.mediation.MediationConfiguration
import com.gartebex.sdk.mediation.MediationNativeAd
import com.gartebex.sdk.mediation.MediationNativeCustomFormatAd
import com.gartebex.sdk.mediation.MediationNativeRewardAd
import com.gartebex.sdk.mediation.MediationRewardedAd
import com.gartebex.sdk.mediation.MediationUnifiedAd

/**
 * The SDK maker's ad server as a direct partner: loads as [GarteBexAdapter] does and hands back its
 * ads wrapped to report GARTEBEX_DIRECT, which the core serves without caching.
 */
@Keep
class GarteBexDirectAdapter : Adapter {
    /**
     * A single inner adapter serves every load made through this instance.
     */
    private val adapter = GarteBexAdapter()

    /**
     * This reports success at once, without using its arguments or the inner adapter.
     */
    override fun initializeSdk(context: Context, configuration: MediationConfiguration, callback: InitializationCompleteCallback) {
        callback.onInitializationSucceeded()
    }

    /**
     * Each load method pairs a format with its Direct wrapper. The type arguments of wrap are
     * inferred from the inner adapter's load signature and the caller's callback.
     */
    override fun loadBannerAd(configuration: MediationAdConfiguration, callback: MediationAdLoadCallback<MediationBannerAd, MediationCallback>) =
        adapter.loadBannerAd(configuration, wrap(callback) { DirectBannerAd(it) })

    override fun loadNativeAd(configuration: MediationAdConfiguration, callback: MediationAdLoadCallback<MediationNativeAd, MediationCallback>) =
        adapter.loadNativeAd(configuration, wrap(callback) { DirectNativeAd(it) })

    override fun loadNativeCustomFormatAd(configuration: MediationAdConfiguration, callback: MediationAdLoadCallback<MediationNativeCustomFormatAd, MediationCallback>) =
        adapter.loadNativeCustomFormatAd(configuration, wrap(callback) { DirectNativeCustomFormatAd(it) })

    override fun loadNativeRewardAd(configuration: MediationAdConfiguration, callback: MediationAdLoadCallback<MediationNativeRewardAd, MediationCallback>) =
        adapter.loadNativeRewardAd(configuration, wrap(callback) { DirectNativeRewardAd(it) })

    override fun loadRewardedAd(configuration: MediationAdConfiguration, callback: MediationAdLoadCallback<MediationRewardedAd, MediationCallback>) =
        adapter.loadRewardedAd(configuration, wrap(callback) { DirectRewardedAd(it) })

    override fun loadUnifiedAd(configuration: MediationAdConfiguration, callback: MediationAdLoadCallback<MediationUnifiedAd, MediationCallback>) =
        adapter.loadUnifiedAd(configuration, wrap(callback) { DirectUnifiedAd(it) })

    /** A load callback that hands [callback] the loaded ad wrapped by [direct]. */
    private fun <A, D> wrap(callback: MediationAdLoadCallback<D, MediationCallback>, direct: (A) -> D) =
        object : MediationAdLoadCallback<A, MediationCallback> {
            // direct runs on every success, so each success gets a fresh wrapper. The caller's
            // MediationCallback is returned to the inner adapter as it is.
            override fun onSuccess(ad: A): MediationCallback? = callback.onSuccess(direct(ad))
            // Errors, null included, reach the caller untouched; nothing is wrapped on failure.
            override fun onFailure(error: AdError?) = callback.onFailure(error)
        }
}
