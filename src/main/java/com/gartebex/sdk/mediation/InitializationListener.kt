package com.gartebex.sdk.mediation

import androidx.annotation.Keep

@Keep
interface InitializationListener {

    /**
     * Invoked once adapter initialization has completed.
     *
     * @param adapterStatus the [List] of [AdapterStatus] describing each adapter.
     */
    fun onInitializationComplete(adapterStatus: List<AdapterStatus>)
}
