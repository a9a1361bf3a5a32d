package com.gartebex.sdk.mediation

import androidx.annotation.Keep

/**
 * Whether an adapter initialised, as the host's [InitializationListener] gets it.
 */
@Keep
data class AdapterStatus(val adapterName: String, val initialized: Boolean)
