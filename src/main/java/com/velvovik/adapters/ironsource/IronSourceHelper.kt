/*
 * Shared LevelPlay helpers. They keep a weak reference to the one live banner layout, map load
 * errors to codes, build a banner size from an agent, and report impressions. The banner reference
 * is one global slot, so setting a new one replaces the old one for every caller.
 */
package com.velvovik.adapters.ironsource

import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationBannerAgent
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.ironsource.mediationsdk.logger.IronSourceError
import java.lang.ref.WeakReference

internal object IronSourceHelper {
    /** The one LevelPlay banner that may be live. */
    private var currentBanner: WeakReference<IronSourceBannerLayout>? = null

    /**
     * This returns the reference itself. Its layout may already be collected, so callers must
     * check the result of get().
     */
    fun currentBannerRef() = currentBanner

    fun setCurrentBannerRef(ref: WeakReference<IronSourceBannerLayout>?) {
        // Passing null clears the slot.
        currentBanner = ref
    }

    fun reportLoadError(agent: MediationAgent, error: IronSourceError?) {
        // ERROR_NO_FILL maps to 3 and ERROR_INVALID_REQUEST to 6; any other code, or a null error,
        // maps to 0.
        val code = when (error?.errorCode) {
            IronSourceError.ERROR_NO_FILL -> 3
            IronSourceError.ERROR_INVALID_REQUEST -> 6
            else -> 0
        }
        // A null error or message is reported as "Empty error".
        agent.onAdFailedToLoad(error?.errorMessage ?: "Empty error", code)
    }

    fun getBannerSize(agent: MediationBannerAgent) = ISBannerSize(agent.size.width, agent.size.height)

    /** Impressions are global; only a banner with a loaded ad is paid. */
    fun reportImpression(agent: LevelPlayBannerAgent, impressionData: ImpressionData, adInfo: AdInfo?) {
        // The impression data is not read, and the paid event carries no revenue value.
        if (adInfo != null) agent.onAdRevenuePaid()
    }
}
