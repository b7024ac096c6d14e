package com.velvovik.internal.bidding

import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.bidding.BidRequest
import com.velvovik.mediation.bidding.BiddingUnit

class CrossMediatedUnit(
    data: MediationInfo,
    val mediation: String
) : BiddingUnit(0, data, "") {

    override fun isAdCached(): Boolean = false

    /**
     * Each bid fails at once with the mediation name.
     */
    override fun bid(request: BidRequest) {
        onBidRequestFailed("Cross mediation: $mediation")
    }

    public override fun initAgent(): MediationAgent {
        TODO()
    }
}
