package com.gartebex.sdk.mediation.gartebex

/**
 * One look at an ad's view: the share of it on screen, whether it can be measured at all, and why
 * not.
 */
data class ViewabilityMeasurement(val percent: Int, val visible: Boolean, val reason: String?)
