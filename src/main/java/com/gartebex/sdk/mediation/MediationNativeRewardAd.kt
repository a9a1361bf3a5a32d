package com.gartebex.sdk.mediation

import androidx.annotation.Keep
import com.google.gson.JsonObject

/**
 * A native ad that grants [reward] when [hasReward].
 */
@Keep
abstract class MediationNativeRewardAd : MediationNativeAd() {
    abstract val hasReward: Boolean
    abstract val reward: JsonObject?
}
