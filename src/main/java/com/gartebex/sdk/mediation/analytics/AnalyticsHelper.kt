package com.gartebex.sdk.mediation.analytics

import android.content.Context

/**
 * What every event is stamped with: the app's context and its session and device identifiers.
 */
internal class AnalyticsHelper(
    val context: Context,
    val adIdentifierHelper: AdIdentifierHelper,
)
