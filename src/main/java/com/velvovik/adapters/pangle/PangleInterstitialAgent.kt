/*
 * Loads and shows a Pangle interstitial, keeping the loaded `PAGInterstitialAd` as the agent's
 * only state. That ad is also exposed as `pangleAd` and `bidding` for the bidding unit.
 * `requestAd` starts the load, `onAdLoaded` stores the result, and `showAd` attaches the
 * interaction listener so that show and dismiss events reach `onAdShown` and `onAdClosed`.
 */
package com.velvovik.adapters.pangle

import android.app.Activity
import com.bytedance.sdk.openadsdk.api.PAGClientBidding
import com.bytedance.sdk.openadsdk.api.PangleAd
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdInteractionListener
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadListener
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialRequest
import com.velvovik.mediation.MediationAgent

class PangleInterstitialAgent(slotId: String) : MediationAgent(slotId),
    PAGInterstitialAdLoadListener, PAGInterstitialAdInteractionListener, PangleBiddingAgent {

    private var interstitialAd: PAGInterstitialAd? = null

    override val pangleAd: PangleAd?
        get() = interstitialAd

    override val bidding: PAGClientBidding?
        get() = interstitialAd

    override fun disposeAd() {
        super.disposeAd()
        // Only the reference is dropped here; after this the agent reports no cached ad and cannot
        // show.
        interstitialAd = null
    }

    override fun isAdCached(): Boolean {
        // A stored ad is needed on top of the base cache state.
        return super.isAdCached() && interstitialAd != null
    }

    override fun onAdDismissed() {
        onAdClosed()
    }

    override fun onAdShowed() {
        onAdShown()
    }

    override fun onError(code: Int, message: String?) {
        PangleErrorHandler.reportError(this, code, message)
    }

    override fun requestAd() {
        val request = PAGInterstitialRequest()
        PAGInterstitialAd.loadAd(placementId, request, this)
    }

    override fun showAd(activity: Activity) {
        val ad = interstitialAd
        // Showing before a load has succeeded, or after disposal, reports not ready.
        if (ad == null) {
            onAdNotReadyToShow()
            return
        }
        // The listener is attached just before showing, so show and dismiss events reach this
        // agent.
        ad.setAdInteractionListener(this)
        ad.show(activity)
    }

    override fun onAdLoaded(ad: PAGInterstitialAd?) {
        if (ad == null) {
            // A null ad in the success callback is reported as no fill.
            PangleErrorHandler.reportNoAd(this)
        } else {
            creativeIdentifier = PangleErrorHandler.getCreativeId(ad)
            interstitialAd = ad
            onAdLoaded()
        }
    }
}
