package com.velvovik.mediation.bidding

import org.json.JSONObject

/** A bid: its price (CPM), and for an OpenRTB bid the bid object with its markup and notice urls. */
class BidResponse(val price: Double) {
    var json: JSONObject? = null
        private set
    /**
     * optString gives "" for a missing key, so these are null only when there is no bid JSON.
     */
    val id: String? get() = json?.optString("id")
    val adm: String? get() = json?.optString("adm")
    val nurl: String? get() = json?.optString("nurl")
    val lurl: String? get() = json?.optString("lurl")

    /**
     * A bid with no price gets 0.0, which onBidResponse treats as no bid.
     */
    constructor(bid: JSONObject) : this(bid.optDouble("price", 0.0)) {
        json = bid
    }

    /**
     * With no burl this returns "", not null.
     */
    fun createBillingUrl(price: Double): String? =
        json?.optString("burl")?.replace("\${AUCTION_PRICE}", price.toString())
}
