package com.velvovik.mediation.bidding

import org.json.JSONObject

/** Codes: 0 other, 2 network or token, 3 no bid, 6 bad placement. */
class BiddingError @JvmOverloads constructor(
    val code: Int,
    val message: String,
    val response: JSONObject? = null
)
