package com.gartebex.sdk.mediation.gartebex

/**
 * The outcome of an ad-server request: [Success] with its data, or [Failure] with its error.
 */
sealed class Result<out T>

class Success<out T>(val data: T) : Result<T>()
