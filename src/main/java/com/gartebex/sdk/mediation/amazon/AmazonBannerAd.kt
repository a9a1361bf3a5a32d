package com.gartebex.sdk.mediation.amazon

import com.gartebex.sdk.mediation.MediationAdConfiguration
import com.gartebex.sdk.mediation.MediationAdLoadCallback
import com.gartebex.sdk.mediation.MediationBannerAd
import com.gartebex.sdk.mediation.MediationCallback

/**
 * An Amazon banner request. Its bid answers [AmazonBannerAdCallback], which loads the banner from
 * GAM with the bid's keys.
 */
internal class AmazonBannerAd(
    val mediationAdConfiguration: MediationAdConfiguration,
    val loadCallback: MediationAdLoadCallback<MediationBannerAd, MediationCallback>,
)
