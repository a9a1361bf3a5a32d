@file:JvmName("AmazonAdapterKt")

package com.gartebex.sdk.mediation.amazon

import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.SDKUtilities
import com.gartebex.sdk.mediation.MediationAdConfiguration

/**
 * Entries are tried in order and the first whose regex matches anywhere in the response price
 * point wins. The result is 0.0 when pricePoints is null or nothing matches.
 */
fun MediationAdConfiguration.calculateEcpm(response: DTBAdResponse): Double {
    pricePoints?.forEach {
        if (it.pricePoints.toRegex().find(SDKUtilities.getPricePoint(response)) != null) {
            return it.eCpm
        }
    }
    return 0.0
}

/**
 * This configuration with an Amazon bid's keys added to its ad targeting, so that the GAM request
 * carries them.
 */
internal fun MediationAdConfiguration.withAmazonKeys(params: Map<String, List<String>>): MediationAdConfiguration =
    copy(adTargeting = adTargeting.orEmpty() + params.filterValues { it.isNotEmpty() }.mapValues { it.value.first() })
