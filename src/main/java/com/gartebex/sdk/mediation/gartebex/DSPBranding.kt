package com.gartebex.sdk.mediation.gartebex

import androidx.annotation.Keep

/**
 * The DSP branding of a direct ad, as the ad server sends it in `dsp_branding`.
 */
@Keep
class DSPBranding
