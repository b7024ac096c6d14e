package com.velvovik.internal.mediation

import android.content.Context
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.velvovik.mediation.MediationUnit

/** The owner of mediation units: the waterfall or the bidding manager. */
interface MediationHost {
    val adType: AdType
    val adSize: AdSize?
    val context: Context?
    fun onUnitStatusChanged(unit: MediationUnit)
    /**
     * Per-request steps are verbose. WaterfallManager prints its logs only in debug mode.
     */
    fun log(message: String, unit: MediationUnit, verbose: Boolean)
    fun logWarning(message: String, unit: MediationUnit)
}
