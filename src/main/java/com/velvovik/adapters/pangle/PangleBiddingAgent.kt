package com.velvovik.adapters.pangle

import com.bytedance.sdk.openadsdk.api.PAGClientBidding
import com.bytedance.sdk.openadsdk.api.PangleAd

/**
 * An agent whose loaded ad is read by PangleBiddingUnit: the price from [pangleAd] and the
 * win/loss client from [bidding].
 */
interface PangleBiddingAgent {
    val pangleAd: PangleAd?
    val bidding: PAGClientBidding?
}
