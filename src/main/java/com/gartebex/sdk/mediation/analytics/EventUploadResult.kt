package com.gartebex.sdk.mediation.analytics

/**
 * Whether a batch of events reached the logging endpoint.
 */
internal sealed class EventUploadResult

internal object Success : EventUploadResult()

internal class Failure : EventUploadResult()
