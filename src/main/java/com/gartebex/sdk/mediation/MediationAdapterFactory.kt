/*
 * Maps each SDK value to a newly built adapter for that ad network. Each call constructs a fresh
 * instance and never reuses one, so a caller that needs the same adapter later must keep the one
 * it receives.
 */
package com.gartebex.sdk.mediation

import com.gartebex.sdk.mediation.admob.AdMobAdapter
import com.gartebex.sdk.mediation.amazon.AmazonAdapter
import com.gartebex.sdk.mediation.amazon_direct.AmazonDirectAdapter
import com.gartebex.sdk.mediation.gam.GAMAdapter
import com.gartebex.sdk.mediation.gartebex.GarteBexAdapter
import com.gartebex.sdk.mediation.gartebex.GarteBexDirectAdapter
import com.gartebex.sdk.mediation.imavideo.IMAAdAdapter
import com.gartebex.sdk.mediation.meta.MetaAdapter

internal object MediationAdapterFactory :AdapterFactory{
    override fun createAdapter(sdk: SDK): Adapter? {
         // Any SDK value without a branch here falls to else and yields null, so callers must
         // handle a missing adapter.
         return when (sdk) {
             SDK.ADMOB -> AdMobAdapter()
             SDK.META -> MetaAdapter()
             SDK.GAM -> GAMAdapter()
             SDK.AMAZON -> AmazonAdapter()
             SDK.AMAZON_DIRECT -> AmazonDirectAdapter()
             SDK.GARTEBEX -> GarteBexAdapter()
             SDK.GARTEBEX_DIRECT -> GarteBexDirectAdapter()
             SDK.IMA-> IMAAdAdapter()
             else -> null
        }
    }
}
