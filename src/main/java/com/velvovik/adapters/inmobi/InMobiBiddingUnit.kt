/*
 * Runs an InMobi bid. bid creates the banner or interstitial agent for the ad type, registers it,
 * and asks it on the main thread to preload, which starts InMobi's bid fetch. The agent's fetch
 * results come back through onInfoReceived or onRequestFailed. Both ignore agents other than the
 * current one and post the result to handleResponse, which records the bid and demand source or
 * converts the failure into a bidding error.
 */
package com.velvovik.adapters.inmobi

import android.content.Context
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.bidding.BidRequest
import com.velvovik.mediation.bidding.BidResponse
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.CASHandler
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus

internal class InMobiBiddingUnit(adType: Int, data: MediationInfo, private val placement: Long) :
    BiddingUnit(adType, data, placement.toString()) {

    /**
     * The agent created in bid is cast to this type, so whichever agent it builds must implement
     * preload.
     */
    interface BiddingListener {
        fun preload(context: Context, bidding: InMobiBiddingUnit)
    }

    override fun bid(request: BidRequest) {
        // Ad type 1 is served by the banner agent
        val agentToInit =
            if (type == 1) {
                InMobiBidBannerAgent(placement, this)
            } else {
                InMobiInterstitialAgent(placement, this)
            }

        initAgentOnBidRequest(agentToInit)

        val context = request.context
        CASHandler.main {
            try {
                // A failed cast or a preload error lands in the catch and fails the bid on the
                // posted thread.
                val agent = agent as BiddingListener
                agent.preload(context, this@InMobiBiddingUnit)
            } catch (e: Throwable) {
                CASHandler.post {
                    onBidRequestFailed(e.toString())
                }
            }
        }
    }

    override fun initAgent(): MediationAgent {
        // Returns the agent set during bid; throws if called before bid has run.
        return agent!!
    }

    fun onInfoReceived(agent: MediationAgent, info: AdMetaInfo) {
        // Results from an agent replaced by a later bid are dropped.
        if (this.agent != agent) return

        dispatchResult(info, InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_ERROR))
    }

    fun onRequestFailed(agent: MediationAgent, status: InMobiAdRequestStatus) {
        if (this.agent != agent) return

        dispatchResult(null, status)
    }

    private fun dispatchResult(info: AdMetaInfo?, status: InMobiAdRequestStatus) {
        // Results are posted rather than handled inline, so handleResponse runs on the CASHandler
        // queue whatever thread the SDK called from.
        CASHandler.post {
            handleResponse(info, status)
        }
    }

    private fun handleResponse(info: AdMetaInfo?, status: InMobiAdRequestStatus) {
        if (info != null) {
            // When the bid info lacks adSourceName, the demand source falls back to InMobi.
            demandSource = info.bidInfo.optString("adSourceName", "InMobi")
            bid = BidResponse(info.bid)
            setExpiredDelay()

            onRequestSuccess()
        } else {
            onBidRequestFailed(InMobiUtils.toBiddingError(status))
        }
    }
}
