/*
 * Lets callers fetch the mediation units of an ad type and size, optionally for bidding, and
 * register a handler for per-unit status events.
 */
package com.velvovik.mediation

import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType

interface MediationInternalEvents {
    fun getData(type: AdType, forBidding: Boolean, size: AdSize?): List<MediationUnit>?

    @Deprecated("Will be removed in the future")
    fun getInternalRef(type: AdType, forBidding: Boolean, size: AdSize?): Any?

    fun setHandler(eventHandler: Handler?, type: AdType, adSize: AdSize?)

    interface Handler {
        fun onEvent(unit: MediationUnit, status: Int)
    }
}
