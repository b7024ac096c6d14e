/*
 * Creates a Chartboost rewarded ad with this agent as its callback. Because the agent also
 * implements RewardedCallback, reward events come back to onRewardEarned, and the rest is
 * inherited.
 */
package com.velvovik.adapters.chartboost

import com.chartboost.sdk.Mediation
import com.chartboost.sdk.ads.Ad
import com.chartboost.sdk.ads.Rewarded
import com.chartboost.sdk.callbacks.RewardedCallback
import com.chartboost.sdk.events.RewardEvent

internal class ChartboostRewardedAgent(location: String, private val mediation: Mediation) :
    ChartboostFullscreenAgent(location), RewardedCallback {

    override fun createAd(): Ad {
        return Rewarded(placementId, this, mediation)
    }

    /**
     * Any earned reward marks the ad as completed, and the event's details are not read.
     */
    override fun onRewardEarned(event: RewardEvent) {
        onAdCompleted()
    }
}
