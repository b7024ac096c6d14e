/*
 * Plays a full-screen rewarded video through the Inneractive SDK. requestAd puts a video content
 * controller inside a fullscreen unit controller and attaches it to a new ad spot. It then loads
 * either from a bid token or from a placement request. The agent listens to the spot's request,
 * event and reward callbacks itself, turning them into load, impression, click, failure, close and
 * completion reports. The spot is the one piece of state shared across request, show and disposal.
 */
package com.velvovik.adapters.exchange

import android.app.Activity
import com.velvovik.mediation.MediationAgent
import com.fyber.inneractive.sdk.external.ImpressionData
import com.fyber.inneractive.sdk.external.InneractiveAdRequest
import com.fyber.inneractive.sdk.external.InneractiveAdSpot
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager
import com.fyber.inneractive.sdk.external.InneractiveErrorCode
import com.fyber.inneractive.sdk.external.InneractiveFullScreenAdRewardedListener
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListenerWithImpressionData
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController
import com.fyber.inneractive.sdk.external.InneractiveFullscreenVideoContentController
import com.fyber.inneractive.sdk.external.InneractiveUnitController

internal class InneractiveVideoAgent(
    spotId: String,
    private val bidToken: String?
) : MediationAgent(spotId), InneractiveAdSpot.RequestListener,
    InneractiveFullscreenAdEventsListenerWithImpressionData, InneractiveFullScreenAdRewardedListener {

    init {
        waitForPayments = true
    }

    private var spot: InneractiveAdSpot? = null

    /**
     * Destroys the spot and drops the reference, which turns isAdCached false.
     */
    override fun disposeAd() {
        super.disposeAd()
        spot?.apply {
            destroy()
            spot = null
        }
    }

    override fun isAdCached(): Boolean {
        return super.isAdCached() && spot != null
    }

    override fun requestAd() {
        val videoContentController = InneractiveFullscreenVideoContentController()

        val unitController = InneractiveFullscreenUnitController()
        unitController.addContentController(videoContentController)
        unitController.setEventsListener(this)
        unitController.setRewardedListener(this)
        // Stored before loading starts, so disposeAd can destroy it even if no request result ever
        // arrives.
        val spot = InneractiveAdSpotManager.get().createSpot()
        this.spot = spot
        spot.addUnitController(unitController)
        spot.setRequestListener(this)

        // With a bid token, the won bid is loaded from that token; without one, a plain request
        // for the placement is sent.
        if (bidToken != null) spot.loadAd(bidToken)
        else spot.requestAd(InneractiveAdRequest(placementId))
    }

    /**
     * Shows only when the spot selected a fullscreen unit controller and reports ready; any other
     * case is reported as not ready.
     */
    override fun showAd(activity: Activity) {
        val controller = spot?.selectedUnitController

        if (controller is InneractiveFullscreenUnitController && spot?.isReady == true) {
            controller.show(activity)
        } else {
            onAdNotReadyToShow()
        }
    }

    override fun onInneractiveSuccessfulAdRequest(spot: InneractiveAdSpot?) {
        onAdLoaded()
    }

    override fun onInneractiveFailedAdRequest(spot: InneractiveAdSpot?, code: InneractiveErrorCode?) {
        ExchangeUtils.onRequestFailed(this, code)
    }

    /**
     * Impressions are handled in the overload that carries ImpressionData, which also supplies the
     * creative id.
     */
    override fun onAdImpression(spot: InneractiveAdSpot?) {

    }

    override fun onAdImpression(spot: InneractiveAdSpot?, data: ImpressionData) {
        creativeIdentifier = data.creativeId
        onAdShown()
        // The impression data goes to ExchangeUtils after the show has been reported.
        ExchangeUtils.reportImpression(this, data)
    }

    override fun onAdClicked(spot: InneractiveAdSpot?) {
        onAdClicked()
    }

    override fun onAdWillCloseInternalBrowser(spot: InneractiveAdSpot?) {}

    override fun onAdWillOpenExternalApp(spot: InneractiveAdSpot?) {}

    override fun onAdEnteredErrorState(
        spot: InneractiveAdSpot?,
        error: InneractiveUnitController.AdDisplayError?
    ) {
        // error may be null, in which case the failure text is the string null.
        showFailed(error.toString())
    }

    override fun onAdDismissed(spot: InneractiveAdSpot?) {
        onAdClosed()
    }

    /**
     * The reward callback is what marks the rewarded video as completed.
     */
    override fun onAdRewarded(spot: InneractiveAdSpot?) {
        onAdCompleted()
    }
}
