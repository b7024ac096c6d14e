/*
 * Receives IronSource demand-only interstitial and rewarded callbacks and passes each one to the
 * agent registered under its instance id. createAgent() builds the agent and returns it at once,
 * while its map entry is written inside a CASHandler.main block. Each callback looks up its map by
 * instance id and does nothing when the id is null or unknown. The two agent classes check the
 * SDK's readiness before loading or showing, so an ad that is already ready is reported as loaded
 * without a new load.
 */
package com.velvovik.adapters.ironsource

import android.app.Activity
import com.velvovik.mediation.MediationAgent
import com.velvovik.sdk.base.CASHandler
import com.ironsource.environment.ContextProvider
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener
import com.ironsource.mediationsdk.logger.IronSourceError

internal class IronSourceDemandOnlyListener : ISDemandOnlyInterstitialListener,
    ISDemandOnlyRewardedVideoListener {

    /**
     * Keyed by instance id, one map per ad kind; a second createAgent with the same id replaces
     * the earlier agent, and no method here removes entries.
     */
    private val interstitialAgents = HashMap<String, MediationAgent>()
    private val rewardedAgents = HashMap<String, MediationAgent>()

    fun createAgent(id: String, type: Int): MediationAgent {
        // Type 2 gives an interstitial agent; any other value gives a rewarded video agent.
        val agent = if (type == 2) {
            InterstitialAgent(id)
        } else {
            RewardedVideoAgent(id)
        }
        // The map entry is written inside CASHandler.main rather than directly, so a lookup finds
        // the agent only after that block has run.
        CASHandler.main {
            if (type == 2) {
                interstitialAgents[id] = agent
            } else {
                rewardedAgents[id] = agent
            }
        }
        return agent
    }

    override fun onInterstitialAdClicked(instanceId: String?) {
        interstitialAgents[instanceId]?.onAdClicked()
    }

    override fun onInterstitialAdClosed(instanceId: String?) {
        interstitialAgents[instanceId]?.onAdClosed()
    }

    override fun onInterstitialAdLoadFailed(instanceId: String?, error: IronSourceError?) {
        interstitialAgents[instanceId]?.also { IronSourceHelper.reportLoadError(it, error) }
    }

    override fun onInterstitialAdOpened(instanceId: String?) {
        interstitialAgents[instanceId]?.onAdShown()
    }

    override fun onInterstitialAdReady(instanceId: String?) {
        interstitialAgents[instanceId]?.onAdLoaded()
    }

    override fun onInterstitialAdShowFailed(instanceId: String?, error: IronSourceError?) {
        // A missing error object is reported as the text "Empty error".
        interstitialAgents[instanceId]?.showFailed(error?.errorMessage ?: "Empty error")
    }

    override fun onRewardedVideoAdClicked(instanceId: String?) {
        rewardedAgents[instanceId]?.onAdClicked()
    }

    override fun onRewardedVideoAdClosed(instanceId: String?) {
        rewardedAgents[instanceId]?.onAdClosed()
    }

    override fun onRewardedVideoAdLoadFailed(instanceId: String?, error: IronSourceError?) {
        rewardedAgents[instanceId]?.also { IronSourceHelper.reportLoadError(it, error) }
    }

    override fun onRewardedVideoAdLoadSuccess(instanceId: String?) {
        rewardedAgents[instanceId]?.onAdLoaded()
    }

    override fun onRewardedVideoAdOpened(instanceId: String?) {
        rewardedAgents[instanceId]?.onAdShown()
    }

    override fun onRewardedVideoAdRewarded(instanceId: String?) {
        // The reward callback is reported to the agent as onAdCompleted.
        rewardedAgents[instanceId]?.onAdCompleted()
    }

    override fun onRewardedVideoAdShowFailed(instanceId: String?, error: IronSourceError?) {
        rewardedAgents[instanceId]?.showFailed(error?.errorMessage ?: "Empty error")
    }

    private class InterstitialAgent(id: String) : MediationAgent(id) {

        init {
            // Both agent kinds turn off showing without a network in their init.
            setShowWithoutNetwork(false)
        }

        override fun requestAd() {
            // If the SDK already holds a ready interstitial for this id, it is reported as loaded
            // and no new load starts.
            if (IronSource.isISDemandOnlyInterstitialReady(placementId)) {
                onAdLoaded()
            } else {
                IronSource.loadISDemandOnlyInterstitial(findActivity(), placementId)
            }
        }

        override fun showAd(activity: Activity) {
            if (IronSource.isISDemandOnlyInterstitialReady(placementId)) {
                // The showing activity is handed to the SDK's ContextProvider before the show
                // call.
                ContextProvider.getInstance().updateActivity(activity)
                IronSource.showISDemandOnlyInterstitial(placementId)
            } else {
                onAdNotReadyToShow()
            }
        }
    }

    private class RewardedVideoAgent(id: String) : MediationAgent(id) {

        init {
            setShowWithoutNetwork(false)
        }

        override fun requestAd() {
            // Same pattern as the interstitial agent, using the rewarded video availability check.
            if (IronSource.isISDemandOnlyRewardedVideoAvailable(placementId)) {
                onAdLoaded()
            } else {
                IronSource.loadISDemandOnlyRewardedVideo(findActivity(), placementId)
            }
        }

        override fun showAd(activity: Activity) {
            if (IronSource.isISDemandOnlyRewardedVideoAvailable(placementId)) {
                ContextProvider.getInstance().updateActivity(activity)
                IronSource.showISDemandOnlyRewardedVideo(placementId)
            } else {
                onAdNotReadyToShow()
            }
        }
    }
}
