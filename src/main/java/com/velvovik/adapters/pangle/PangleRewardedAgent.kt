/*
 * Loads one Pangle rewarded ad through PAGRewardedAd.loadAd, with the agent as load listener, and
 * keeps the ad it delivers. The agent later shows that ad with itself as interaction listener and
 * turns the SDK callbacks into MediationAgent events. The stored ad is the only state: a non-null
 * load result sets it, and the cache check, showAd and the bidding and pangleAd properties all
 * read it. Load errors and null load results go to PangleErrorHandler, not straight to the base
 * class.
 */
package com.velvovik.adapters.pangle

import android.app.Activity
import com.bytedance.sdk.openadsdk.api.PAGClientBidding
import com.bytedance.sdk.openadsdk.api.PangleAd
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardItem
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAd
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdInteractionListener
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedAdLoadListener
import com.bytedance.sdk.openadsdk.api.reward.PAGRewardedRequest
import com.velvovik.mediation.MediationAgent

/**
 * Acts as load listener, show listener and bidding source for one rewarded slot; pangleAd and
 * bidding both return the loaded ad or null.
 */
internal class PangleRewardedAgent(slotId: String) : MediationAgent(slotId),
    PAGRewardedAdLoadListener, PAGRewardedAdInteractionListener, PangleBiddingAgent {

    private var rewardedAd: PAGRewardedAd? = null

    override val pangleAd: PangleAd?
        get() = rewardedAd

    override val bidding: PAGClientBidding?
        get() = rewardedAd

    override fun isAdCached(): Boolean {
        // Both the base class cache state and a stored ad are needed, so the agent is not cached
        // until a load callback has delivered an ad.
        return super.isAdCached() && rewardedAd != null
    }

    override fun onAdShowed() {
        onAdShown()
    }

    override fun onUserEarnedReward(item: PAGRewardItem?) {
        onAdCompleted()
    }

    /**
     * A failed reward raises no event; only onUserEarnedReward reports completion.
     */
    override fun onUserEarnedRewardFail(code: Int, message: String?) {
    }

    override fun onAdDismissed() {
        onAdClosed()
    }

    override fun requestAd() {
        PAGRewardedAd.loadAd(placementId, PAGRewardedRequest(), this)
    }

    override fun showAd(activity: Activity) {
        val ad = rewardedAd
        if (ad == null) {
            onAdNotReadyToShow()
        } else {
            // The listener is attached just before show, so the show, reward and dismiss callbacks
            // reach this agent.
            ad.setAdInteractionListener(this)
            ad.show(activity)
        }
    }

    override fun onError(code: Int, message: String?) {
        PangleErrorHandler.reportError(this, code, message)
    }

    override fun onAdLoaded(ad: PAGRewardedAd?) {
        if (ad == null) {
            PangleErrorHandler.reportNullAd(this)
        } else {
            // The creative id and the ad are stored before onAdLoaded is signalled, so isAdCached
            // already sees the ad.
            creativeIdentifier = PangleErrorHandler.getCreativeId(ad)
            rewardedAd = ad
            onAdLoaded()
        }
    }
}
