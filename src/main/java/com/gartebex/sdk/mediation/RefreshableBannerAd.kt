/*
 * Declares one no-argument call, startAutoRefresh, for implementing banners.
 */
package com.gartebex.sdk.mediation

interface RefreshableBannerAd {
    fun startAutoRefresh()
}
