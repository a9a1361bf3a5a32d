/*
 * Callbacks an app extends to follow an app open ad: the lifecycle and failure callbacks must be
 * implemented, while both revenue callbacks do nothing by default. @Keep stops code shrinking from
 * removing or renaming them.
 */
package com.gartebex.sdk.mediation

import androidx.annotation.Keep

/**
 * Listener for receiving lifecycle and revenue callbacks of an app open ad.
 */
@Keep
abstract class AppOpenAdEventsListener {
    abstract fun onAdOpened()
    abstract fun onAdClosed()
    abstract fun onAdClicked()
    abstract fun onAdImpression()
    abstract fun onFailure(adError: AdError?)

    @Deprecated(
        message = "This callback will be removed in the future. Please start using the new onRevenuePaid with extra parameters such as currency and precisionType",
        replaceWith = ReplaceWith(
            "onAdRevenuePaid(revenue, adUnitId, network, currency, precisionType)",
            "com.gartebex.sdk.mediation.AppOpenAdEventsListener"
        ),
        level = DeprecationLevel.WARNING
    )
    /**
     * Overriding this older form still works, because AppOpenAdListenerReceiver calls both
     * overloads for each paid event.
     */
    open fun onAdRevenuePaid(revenue: Double, adUnitId: String, network: String) = Unit
    open fun onAdRevenuePaid(revenue: Double, adUnitId: String, network: String, currency: String, precisionType: PrecisionType) = Unit
}
