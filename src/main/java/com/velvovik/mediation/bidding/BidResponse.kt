package com.velvovik.mediation.bidding

import org.json.JSONObject

/** A bid: its price (CPM), and for an OpenRTB bid the bid object with its markup and notice urls. */
class BidResponse(val price: Double) {
    var obj: JSONObject? = null
        private set
    val id: String? get() = obj?.optString("id")
    val adm: String? get() = obj?.optString("adm")
    val nurl: String? get() = obj?.optString("nurl")
    val lurl: String? get() = obj?.optString("lurl")

    constructor(bid: JSONObject) : this(bid.optDouble("price", 0.0)) {
        obj = bid
    }

    fun createBillingUrl(price: Double): String? =
        obj?.optString("burl")?.replace("\${AUCTION_PRICE}", price.toString())
}
