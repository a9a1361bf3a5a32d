/*
 * Callback through which an ad load reports either the parsed Ad or an AdError.
 */
package com.gartebex.sdk.mediation.gartebex

import com.gartebex.sdk.mediation.AdError

interface AdListener {
    fun onAdLoaded(ad: Ad)
    fun onAdError(error: AdError)
}
