/*
 * Creates a Chartboost interstitial for its location, with this agent as the callback and the
 * given Mediation info. Everything else is inherited from ChartboostFullscreenAgent.
 */
package com.velvovik.adapters.chartboost

import com.chartboost.sdk.Mediation
import com.chartboost.sdk.ads.Ad
import com.chartboost.sdk.ads.Interstitial

internal class ChartboostInterstitialAgent(location: String, private val mediation: Mediation) :
    ChartboostFullscreenAgent(location) {

    override fun createAd(): Ad {
        return Interstitial(placementId, this, mediation)
    }
}
