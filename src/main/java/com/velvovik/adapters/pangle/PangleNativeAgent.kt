/*
 * Loads a Pangle native ad and renders it into a `View` with `PangleNativeRenderer`. When the load
 * succeeds, the ad is stored as both `pangleAd` and `bidding`, and rendering is posted to the main
 * thread through `CASHandler.main`. `getView` returns whatever that rendering produced, so it
 * stays null until the posted task has run. Disposal clears all four fields.
 */
package com.velvovik.adapters.pangle

import android.view.View
import com.bytedance.sdk.openadsdk.api.PAGClientBidding
import com.bytedance.sdk.openadsdk.api.PangleAd
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAd
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdInteractionListener
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdLoadListener
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeRequest
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.sdk.base.CASHandler

class PangleNativeAgent(slotId: String) : MediationBannerAgent(slotId), PAGNativeAdLoadListener,
    PAGNativeAdInteractionListener, PangleBiddingAgent {

    override var pangleAd: PangleAd? = null

    override var bidding: PAGClientBidding? = null

    /**
     * Set only by `renderNativeAd`; it may stay null if rendering gives no view.
     */
    private var view: View? = null

    override fun getView(): View? = view

    /**
     * Kept only when rendering returned a view.
     */
    private var nativeRenderer: PangleNativeRenderer? = null

    override fun disposeAd() {
        super.disposeAd()
        nativeRenderer = null
        view = null
        pangleAd = null
        bidding = null
    }

    override fun onAdDismissed() {
        // Nothing
    }

    override fun onAdShowed() {
        // Nothing
    }

    override fun onError(code: Int, message: String?) {
        PangleErrorHandler.reportError(this, code, message)
    }

    override fun requestAd() {
        val request = PAGNativeRequest()
        PAGNativeAd.loadAd(placementId, request, this)
    }

    override fun onAdLoaded(ad: PAGNativeAd?) {
        if (ad == null) {
            PangleErrorHandler.reportNoAd(this)
        } else {
            // The ad fields are set before rendering is posted, because the posted task reads the
            // ad back from `pangleAd`.
            pangleAd = ad
            bidding = ad
            creativeIdentifier = PangleErrorHandler.getCreativeId(ad)
            CASHandler.main(10) {
                renderNativeAd(this)
            }
        }
    }

    private fun renderNativeAd(agent: PangleNativeAgent) {
        // Returns if the ad was cleared, e.g. by `disposeAd` before the posted task ran.
        val ad = agent.pangleAd as? PAGNativeAd ?: return
        val renderer = PangleNativeRenderer(ad, agent)
        // The renderer fills a view sized to the agent's `size`.
        val view = renderer.loadAdToView(agent, agent.size)
        // The view is stored even when null, which leaves `getView` returning null.
        agent.view = view
        if (view != null) {
            nativeRenderer = renderer
        }
    }
}
