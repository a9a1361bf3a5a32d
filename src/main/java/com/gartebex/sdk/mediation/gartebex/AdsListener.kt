/*
 * Callback for an ad request: it receives either the loaded ads or an AdError.
 */
package com.gartebex.sdk.mediation.gartebex

import com.gartebex.sdk.mediation.AdError

internal interface AdsListener {
    fun onAdsLoaded(ads: List<Ad>)
    fun onAdsFailed(error: AdError)
}
