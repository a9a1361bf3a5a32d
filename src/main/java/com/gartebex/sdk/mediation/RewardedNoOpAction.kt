/*
 * A shared action that does nothing, usable wherever a () -> Unit is required.
 */
package com.gartebex.sdk.mediation

object RewardedNoOpAction: () -> Unit {
    override fun invoke() { }
}
