package com.gartebex.sdk.mediation

import androidx.annotation.Keep

/**
 * A loaded ad of any format, as an adapter hands it to the core and the core to the host.
 */
@Keep
interface Ad {
    val sdk: SDK
    val adType: AdType

    /**
     * How long the ad may stay in the cache, in milliseconds.
     */
    val ttl: Long

    /**
     * The ad's price, when the network reports one.
     */
    val eCPM: Double? get() = null
    val adUnit: String? get() = null

    fun destroy()
}
