// Stand-in for the InMobi SDK (interstitial, also rewarded): load() or preload + load fill unless
// InMobiStub says otherwise; show() reports displayed, rewards (rewarded placements), dismissed.
package com.inmobi.ads

import android.app.Activity
import com.inmobi.ads.listeners.InterstitialAdEventListener

class InMobiInterstitial(activity: Activity, private val placementId: Long, private val listener: InterstitialAdEventListener) {
    var isReady = false
        private set

    val preloadManager = PreloadManager(placementId, { status ->
        if (status == null) listener.onAdFetchSuccessful(this, InMobiStub.meta(placementId))
        else listener.onAdFetchFailed(this, status)
    }, ::finishLoad)

    /**
     * Extras are ignored in this stub, whereas InMobi sends them with the ad request.
     */
    fun setExtras(extras: Map<String, String>) {}

    fun load() = finishLoad(InMobiStub.status(placementId))

    private fun finishLoad(status: InMobiAdRequestStatus?) {
        InMobiStub.post {
            isReady = status == null
            if (status == null) listener.onAdLoadSucceeded(this, InMobiStub.meta(placementId))
            else listener.onAdLoadFailed(this, status)
        }
    }

    /**
     * Nothing appears on screen in this stub: displayed, rewards and dismissed are posted
     * together, while InMobi reports dismissal only when the user closes the ad.
     */
    fun show() {
        val ready = isReady
        isReady = false
        preloadManager.ready = false
        InMobiStub.post {
            if (ready) {
                listener.onAdDisplayed(this, InMobiStub.meta(placementId))
                if (placementId in InMobiStub.rewarded) listener.onRewardsUnlocked(this, emptyMap())
                listener.onAdDismissed(this)
            } else {
                listener.onAdDisplayFailed(this)
            }
        }
    }
}
