/*
 * Tracks one bid at a time. startBid stores the unit, posts this runnable to CASHandler as a
 * timeout and then sends the BidRequest. acceptBid tells a caller whether a response comes from
 * the current unit, and cancel drops both the unit and the timeout. The companion routes bid
 * results to the unit's BiddingManager.
 */
package com.velvovik.internal.bidding

import android.content.Context
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.AdsUtils
import com.velvovik.mediation.bidding.BidRequest
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob

/** One bid in flight at a time; a bid without an answer in time counts as a timeout. */
class BidFlow(private val context: Context, adSize: AdSize?) : Runnable {
    private var unit: BiddingUnit? = null
    private var timeoutJob: CASJob? = null

    val isActive: Boolean
        get() = unit != null

    fun startBid(unit: BiddingUnit, floor: Double) {
        this.unit = unit
        unit.beginRequest()
        // The timeout is half the request timeout of the loading mode, so mode 2 gives 10000 / 2 =
        // 5000 ms, and modes 3 to 5 give 7500 ms.
        timeoutJob = CASHandler.post(AdsUtils.requestTimeout(CAS.settings) / 2, this)
        try {
            unit.bid(BidRequest(unit, context, floor))
        } catch (e: Throwable) {
            // An exception from bid() is reported as a failed request carrying the exception text,
            // so the caller never sees the throw.
            unit.onBidRequestFailed(e.toString())
        }
    }

    /**
     * Compares by identity, so an answer from an older unit, or any answer after cancel, is
     * rejected.
     */
    fun acceptBid(unit: BiddingUnit): Boolean = this.unit === unit

    fun cancel() {
        timeoutJob?.cancel()
        timeoutJob = null
        unit = null
    }

    /**
     * Only the job is cleared here. The unit stays set and isActive stays true until cancel runs.
     */
    override fun run() {
        timeoutJob = null
        unit?.onRequestTimeout()
    }

    companion object {
        /** Timeout of the bid and notice HTTP requests, ms. */
        const val TIMEOUT = 5000

        @JvmStatic
        fun onBidSuccess(unit: BiddingUnit) {
            (unit.manager as? BiddingManager)?.onBidSuccess(unit)
        }

        /**
         * A failure goes to the same onBidResponse path as an answer. A unit whose manager is not
         * a BiddingManager is dropped silently.
         */
        @JvmStatic
        fun onBidFailed(unit: BiddingUnit) {
            (unit.manager as? BiddingManager)?.onBidResponse(unit)
        }
    }
}
