package com.gartebex.sdk.mediation.gartebex

import com.google.gson.JsonObject

/**
 * How a full-screen direct ad's screen behaves: whether its video starts muted and when its close
 * button may appear.
 */
data class ResolvedUiConfig(val muteOnStart: Boolean, val closeAfterSeconds: Int?)

/**
 * The orientation a full-screen direct ad asks its screen for.
 */
enum class AdOrientationPreference { ANY, PORTRAIT, LANDSCAPE }

/**
 * What a rewarded direct ad grants once watched.
 */
data class RewardConfig(val reward: JsonObject?)
