/*
 * Loads the native ad of a bid from its response string and forwards the results to the attached
 * InMobiBannerAgent. setAgent(null) detaches it, after which load does nothing and later callbacks
 * are dropped. On success the ad is wrapped in InMobiNativeContent for the agent to render.
 */
package com.velvovik.adapters.inmobi

import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiNative
import com.inmobi.ads.listeners.NativeAdEventListener

/** Loads the native ad of a bid for its agent; callbacks stop once the agent is detached. */
internal class InMobiNativeListener(private var target: InMobiBannerAgent?) : NativeAdEventListener() {

    fun setAgent(agent: InMobiBannerAgent?) {
        target = agent
    }

    fun load(placementId: Long, bidResponse: String) {
        val agent = target ?: return
        // The new ad uses the agent's context and this listener. It is not kept here; it comes
        // back through onAdLoadSucceeded.
        InMobiNative(agent.context, placementId, this).load(bidResponse)
    }

    override fun onAdLoadSucceeded(ad: InMobiNative, info: AdMetaInfo) {
        val agent = target ?: return
        agent.creativeIdentifier = info.creativeID
        agent.onNativeAdLoaded(InMobiNativeContent(ad))
    }

    override fun onAdLoadFailed(ad: InMobiNative, status: InMobiAdRequestStatus) {
        val error = InMobiUtils.toBiddingError(status)
        // The error mapping is the same as InMobiUtils.toBiddingError: no fill gives 3, an invalid
        // request gives 6, and anything else gives 0.
        target?.onAdFailedToLoad(error.message, error.code)
    }

    override fun onAdImpression(ad: InMobiNative) {
        // Each impression is reported as a paid event without a revenue value.
        target?.onAdRevenuePaid()
    }

    override fun onAdClicked(ad: InMobiNative) {
        target?.onAdClicked()
    }
}
