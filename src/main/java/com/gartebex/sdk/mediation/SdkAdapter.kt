/*
 * Describes one mediation adapter's configuration, which may nest child adapters through
 * sdkAdapters; getSDK maps its name string to an SDK enum entry.
 */
package com.gartebex.sdk.mediation

import androidx.annotation.Keep

/**
 * SDK adapter configuration
 */
@Keep
data class SdkAdapter(
    val name: String,
    val adUnitId: String = "",
    val adUnitIds: List<String>? = null,
    val nativeCustomFormatId: List<String>? = null,
    val priority: Double,
    val type: String?,
    val sizes: List<Size>? = null,
    val ttl: Long = 59,
    val mmpartner: String? = null,
    val adaptive: String? = null,
    val adSlot: String? = null,
    val minAdDuration: Int,
    val maxAdDuration: Int,
    val sdkAdapters: List<SdkAdapter>? = null,
    val eCPM: Double? = null,
    val bannerRefreshInterval: Int? = null,
    val extras: String? = null,
    val customClickEnabled: Boolean = false,
    val enableGamS2S: Boolean = false,
    val aspectRatio: String? = null,
) {
    // Matches the adapter name against the SDK entries, ignoring case
    fun getSDK(): SDK? {
        // Scans the entries in declaration order and returns the first whose name matches ignoring
        // case, so a name that differs only in letter case still resolves.
        SDK.entries.forEach {
            if (it.name.equals(name, ignoreCase = true)) {
                return it
            }
        }
        // An unrecognized name yields null.
        return null
    }
}
