package com.gartebex.internal.obfuscated

import com.google.android.gms.ads.AdValue
import com.gartebex.sdk.mediation.PrecisionType
import com.gartebex.sdk.mediation.toPrecisionType

/**
 * Maps the precision type reported in a Google Mobile Ads [AdValue] to the SDK's [PrecisionType].
 */
object PrecisionTypeMapper {
    fun toPrecisionType(adValue: AdValue): PrecisionType {
        return adValue.precisionType.toPrecisionType()
    }
}
