/*
 * Requests and shows content for one Tapjoy placement, acting as its placement listener and video
 * listener and passing events on to MediationAgent. requestAd needs a connected Tapjoy session,
 * gives Tapjoy an activity, then requests content. onContentReady reports the load, while
 * onRequestSuccess and onRequestFailure report failures. The placement field that requestAd sets
 * is read by the cache check and by showAd, which shows only when content is ready.
 */
package com.velvovik.adapters.tapjoy

import android.app.Activity
import com.velvovik.mediation.MediationAgent
import com.tapjoy.TJActionRequest
import com.tapjoy.TJError
import com.tapjoy.TJPlacement
import com.tapjoy.TJPlacementListener
import com.tapjoy.TJPlacementVideoListener
import com.tapjoy.Tapjoy

internal class TapjoyAgent(zone: String) : MediationAgent(zone), TJPlacementListener,
    TJPlacementVideoListener {

    private var placement: TJPlacement? = null

    override fun onContentReady(tjPlacement: TJPlacement?) {
        onAdLoaded()
    }

    override fun isAdCached(): Boolean {
        return super.isAdCached() && placement != null
    }

    override fun onContentShow(tjPlacement: TJPlacement?) {
        onAdShown()
    }

    override fun onContentDismiss(tjPlacement: TJPlacement?) {
        onAdClosed()
    }

    override fun onClick(tjPlacement: TJPlacement?) {
        onAdClicked()
    }

    override fun onPurchaseRequest(
        tjPlacement: TJPlacement?,
        request: TJActionRequest?,
        productId: String?
    ) {}

    override fun onRewardRequest(
        tjPlacement: TJPlacement?,
        request: TJActionRequest?,
        itemId: String?,
        quantity: Int
    ) {}

    override fun onRequestSuccess(tjPlacement: TJPlacement?) {
        // A successful request with no available content counts as a load failure with code 3.
        // Because this reads the stored field, a null placement also takes this path.
        if (placement?.isContentAvailable != true) {
            onAdFailedToLoad(3)
        }
    }

    override fun onRequestFailure(placement: TJPlacement?, error: TJError?) {
        // Error code 204 maps to the same code 3 as the no-content case; other errors pass their
        // message with code 0, and a null error passes "Unknown Error".
        if (error?.code == 204) {
            onAdFailedToLoad(3)
        } else if (error != null) {
            onAdFailedToLoad(error.message, 0)
        } else {
            onAdFailedToLoad("Unknown Error", 0)
        }
    }

    override fun onVideoStart(tjPlacement: TJPlacement?) {
    }

    override fun onVideoComplete(tjPlacement: TJPlacement?) {
        onAdCompleted()
    }

    override fun onVideoError(tjPlacement: TJPlacement?, message: String?) {
        // Playback errors become show failures, using "Internal" when no message is given.
        showFailed(message ?: "Internal")
    }

    override fun requestAd() {
        if (!Tapjoy.isConnected()) {
            onAdFailedToLoad("Not initialized", 0)
            return
        }
        // Tapjoy is given the activity from findActivity before the placement is created.
        Tapjoy.setActivity(findActivity())
        placement = Tapjoy.getPlacement(placementId, this)

        // Inside run, this is the placement, so this@TapjoyAgent is needed to register the agent
        // as video listener. A null placement falls to the elvis branch and fails with code 6.
        placement?.run {
            setVideoListener(this@TapjoyAgent)
            requestContent()
        } ?: onAdFailedToLoad("Placement not found", 6)
    }

    override fun showAd(activity: Activity) {
        placement?.apply {
            // The return leaves showAd, so onAdNotReadyToShow runs only when the placement is null
            // or its content is not ready.
            if (isContentReady) {
                Tapjoy.setActivity(activity)
                showContent()
                return
            }
        }
        onAdNotReadyToShow()
    }
}
