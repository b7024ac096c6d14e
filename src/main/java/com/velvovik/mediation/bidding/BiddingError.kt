package com.velvovik.mediation.bidding

import org.json.JSONObject

/** Codes: 0 other, 2 network or token, 3 no bid, 6 bad placement. */
class BiddingError(
    val code: Int,
    val message: String,
    response: JSONObject? = null
)
