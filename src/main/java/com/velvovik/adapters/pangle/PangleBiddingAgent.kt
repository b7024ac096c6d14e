package com.velvovik.adapters.pangle

import com.bytedance.sdk.openadsdk.api.PAGClientBidding
import com.bytedance.sdk.openadsdk.api.PangleAd

/**
 * An agent whose loaded ad is read by PangleBiddingUnit: the price from [pangleAd] and the
 * win/loss client from [bidding]. Agents override either the properties or the two getters.
 */
interface PangleBiddingAgent {
    val pangleAd: PangleAd? get() = getAd()
    val bidding: PAGClientBidding? get() = getBiddingAd()
    fun getAd(): PangleAd? = null
    fun getBiddingAd(): PAGClientBidding? = null
}
