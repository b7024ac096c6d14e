/*
 * Shared InMobi helpers that build request extras from the privacy answers and turn a failed
 * request status into a BiddingError.
 */
package com.velvovik.adapters.inmobi

import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.bidding.BiddingError
import com.inmobi.ads.InMobiAdRequestStatus

internal object InMobiUtils {
    /** Ad request extras: the COPPA and CCPA answers, each left out when unknown. */
    fun createExtras(privacy: MediationAdapter.PrivacySettings): Map<String, String> {
        val extras = HashMap<String, String>()
        // For example, if COPPA applies and CCPA is unknown, the map holds only "coppa" set to
        // "1".
        privacy.isAppliesCOPPA("InMobi")?.let { extras["coppa"] = if (it) "1" else "0" }
        privacy.isOutSaleCCPA("InMobi")?.let { extras["do_not_sell"] = if (it) "1" else "0" }
        return extras
    }

    /**
     * NO_FILL maps to 3, REQUEST_INVALID to 6 and any other status to 0, and the status message is
     * always kept.
     */
    fun toBiddingError(status: InMobiAdRequestStatus) = BiddingError(
        when (status.statusCode) {
            InMobiAdRequestStatus.StatusCode.NO_FILL -> 3
            InMobiAdRequestStatus.StatusCode.REQUEST_INVALID -> 6
            else -> 0
        },
        status.message
    )
}
