package com.gartebex.sdk.mediation

import androidx.annotation.Keep

/**
 * Kept so shrinking leaves these constant names unchanged.
 */
@Keep
enum class PrecisionType {
   UNKNOWN, // Indicates that the precision level of the value is unknown.
   ESTIMATED, // Indicates that the value is estimated.
   PUBLISHER_PROVIDED, // Indicates that the value is provided by the publisher.
   PRECISE, // Indicates that value is precise
}
