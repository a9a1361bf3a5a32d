/*
 * Lists the two kinds of targeting rule, one that allows and one that blocks.
 */
package com.gartebex.sdk.mediation

import androidx.annotation.Keep

@Keep
enum class TargetingType {
    ALLOW,
    BLOCK,
}
