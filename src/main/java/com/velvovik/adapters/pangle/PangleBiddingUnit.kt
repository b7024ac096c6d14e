/*
 * Runs client-side bidding for Pangle: `bid` loads the ad itself through an agent chosen by type,
 * then turns the price in the loaded ad's extra info into the bid. The agent made in `bid` is the
 * one `initAgent` returns, so `bid` must run first. Auction results go back to Pangle through the
 * ad's `PAGClientBidding` win and loss calls.
 */
package com.velvovik.adapters.pangle

import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.bidding.AuctionNotice
import com.velvovik.mediation.bidding.BidRequest
import com.velvovik.mediation.bidding.BidResponse
import com.velvovik.mediation.bidding.BiddingError
import com.velvovik.mediation.bidding.BiddingUnit
import org.json.JSONObject
import java.util.Locale

class PangleBiddingUnit(
    type: Int,
    data: MediationInfo,
    slotId: String,
    private val isNative: Boolean
) : BiddingUnit(type, data, slotId) {

    override fun bid(request: BidRequest) {
        // Types 1, 2 and 4 get an agent, and type 1 picks native or banner by `isNative`; any
        // other type fails without loading.
        val agent: MediationAgent = when (type) {
            1 -> {
                if (isNative) PangleNativeAgent(placementId)
                else PangleBannerAgent(placementId)
            }
            2 -> PangleInterstitialAgent(placementId)
            4 -> PangleRewardedAgent(placementId)
            else -> {
                onBidRequestFailed("Not supported format")
                return
            }
        }
        // The agent is registered and this unit set as its load listener before the request
        // starts, so the load callback reaches `onLoaded`.
        initAgentOnBidRequest(agent)
        setSelfLoadListenerFor(agent)
        agent.beginRequest()
    }

    override fun initAgent(): MediationAgent = agent!!

    override fun isAdCached(): Boolean {
        // Both the base state and the agent must report a cached ad.
        return super.isAdCached() && agent?.isAdCached() == true
    }

    override fun onLoaded(agent: MediationAgent) {
        // Ignores callbacks from an agent this unit no longer holds.
        if (this.agent != agent) return
        val extraInfo = (agent as? PangleBiddingAgent)?.pangleAd?.mediaExtraInfo
        if (extraInfo == null) {
            onBidRequestFailed(BiddingError(0, "Loaded but ad info is null", null))
            return
        }
        // Any numeric type is accepted; a missing key or a non-numeric value gives null.
        val price = (extraInfo["price"] as? Number)?.toDouble()
        if (price == null) {
            onBidRequestFailed(BiddingError(0, "Loaded but price is null", null))
            return
        }
        // A positive price counts as exact (accuracy 1); otherwise accuracy 2 is set and the last
        // price is reused, or 0.001 if none, e.g. price 0 with `lastPrice` 1.5 bids 1.5, and with
        // `lastPrice` 0 bids 0.001.
        if (price > 0.0) {
            priceAccuracy = 1
            setBid(BidResponse(price))
        } else {
            agent.warning("Loaded with unknown price")
            priceAccuracy = 2
            setBid(BidResponse(if (lastPrice > 0.0) lastPrice else 0.001))
        }
        super.onLoaded(agent)
    }

    override fun sendNotice(notice: AuctionNotice) {
        val biddingClient = (agent as? PangleBiddingAgent)?.bidding
        // With no loaded ad there is nothing to report to; the notice gets an error reply and
        // neither win nor loss is sent.
        if (biddingClient == null) {
            notice.response(JSONObject().put("error", "Bid client is null"))
            return
        }
        if (notice.isWon) {
            biddingClient.win(notice.price)
            notice.response(null)
        } else {
            // Known network names map to the short names listed; any other is just lowercased,
            // e.g. "XyZ" becomes "xyz".
            val network = when (notice.network) {
                "AdMob" -> "admob"
                "Facebook" -> "fan"
                "MAX" -> "applovin"
                "IronSource" -> "is"
                "AppLovin" -> "applovin"
                "Tapjoy" -> "tapjoy"
                else -> notice.network.lowercase(Locale.ENGLISH)
            }
            // Maps the auction loss reason to the code expected by Pangle
            val loseReason = when (notice.reason) {
                // Codes 102 and 103 both send "102", and every reason not listed, e.g. 5, sends
                // "1".
                100 -> "100"
                2 -> "2"
                102, 103 -> "102"
                else -> "1"
            }
            biddingClient.loss(notice.price, loseReason, network)
            notice.response(null)
            // A lost bid is cleared after the loss has been reported.
            resetBid()
        }
    }
}
