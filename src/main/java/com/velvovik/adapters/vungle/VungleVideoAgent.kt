/*
 * Loads and plays one Vungle full-screen placement through the static Vungle API, with optional
 * markup, acting as both load callback and play callback. Before passing events to MediationAgent,
 * each callback checks its id against placementId, so events for other placements are dropped.
 * requestAd and showAd both ask Vungle.canPlayAd first, so an ad that is already playable is
 * reported as loaded without a new load.
 */
package com.velvovik.adapters.vungle

import android.app.Activity
import com.velvovik.mediation.MediationAgent
import com.vungle.warren.AdConfig
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.Vungle
import com.vungle.warren.error.VungleException

internal class VungleVideoAgent(placement: String, private val markup: String?) :
    MediationAgent(placement), LoadAdCallback, PlayAdCallback {

    override fun creativeId(id: String?) {
        creativeIdentifier = id
    }

    /**
     * Only the one-argument onAdEnd signals close; this overload does nothing.
     */
    override fun onAdEnd(id: String?, completed: Boolean, isCTAClicked: Boolean) {}

    override fun onAdEnd(id: String?) {
        if (id == placementId) {
            onAdClosed()
        }
    }

    override fun onAdStart(id: String?) {
        if (id == placementId) {
            onAdShown()
        }
    }

    override fun onAdViewed(id: String?) {}

    override fun onAdClick(id: String?) {
        if (id == placementId) {
            onAdClicked()
        }
    }

    override fun onAdRewarded(id: String?) {
        if (id == placementId) {
            onAdCompleted()
        }
    }

    override fun onAdLeftApplication(id: String?) {}

    override fun onError(id: String?, cause: VungleException?) {
        if (id == placementId) {
            VungleErrorReporter.report(this, cause)
        }
    }

    override fun onAdLoad(id: String?) {
        if (id == placementId) {
            onAdLoaded()
        }
    }

    override fun requestAd() {
        if (Vungle.canPlayAd(placementId, markup)) {
            onAdLoaded()
        } else {
            Vungle.loadAd(placementId, markup, AdConfig(), this)
        }
    }

    override fun showAd(activity: Activity) {
        if (Vungle.canPlayAd(placementId, markup)) {
            Vungle.playAd(placementId, markup, AdConfig().apply {
                // Each show builds a new AdConfig that carries the mute setting from
                // adSettings.mutedAdSounds.
                setMuted(adSettings.mutedAdSounds)
            }, this)
        } else {
            onAdNotReadyToShow()
        }
    }
}
