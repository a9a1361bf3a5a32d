package com.gartebex.sdk.mediation

/**
 * The outcome of one load: [AdSuccess] with its value, or [AdFailure] with its error.
 */
sealed class AdResult<out T>

class AdSuccess<out T>(val value: T) : AdResult<T>()
