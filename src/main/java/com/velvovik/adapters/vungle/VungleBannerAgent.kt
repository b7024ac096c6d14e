/*
 * Builds a bid banner on the main thread at the agent's size and loads it with the markup passed
 * in. This agent is both the play callback and the load callback. A load reports onAdLoaded, a
 * click reports onAdClicked, and the creative id is stored. Errors go to VungleErrorReporter,
 * which reports a show failure when the ad is cached and a load failure otherwise. disposeAd
 * destroys the view on the main thread.
 */
package com.velvovik.adapters.vungle

import android.view.View
import com.velvovik.mediation.MediationBannerAgent
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.VungleBanner
import com.vungle.warren.error.VungleException

/**
 * A bid banner: the view is built on the main thread and loaded with the winning markup; its play
 * callback reports clicks.
 */
internal class VungleBannerAgent(placement: String, private val markup: String) :
    MediationBannerAgent(placement), LoadAdCallback, PlayAdCallback {

    private var banner: VungleBanner? = null

    override fun getView(): View? = banner

    override fun requestAd() {
        requestMainThread()
    }

    override fun onRequestMainThread() {
        // The view gets the banner's width and height, with this agent as its PlayAdCallback.
        val view = VungleBanner(context, placementId, size.width, size.height, this)
        banner = view
        // The view is stored before loading, so getView returns it once onAdLoad fires.
        view.loadAd(markup, this)
    }

    override fun onAdLoad(id: String?) {
        onAdLoaded()
    }

    override fun onAdClick(id: String?) {
        onAdClicked()
    }

    override fun creativeId(id: String?) {
        // The id is stored whenever the SDK reports it, including null.
        creativeIdentifier = id
    }

    /**
     * Start, end, reward, leave-application and viewed events send nothing to the agent.
     */
    override fun onAdStart(id: String?) {}

    override fun onAdEnd(id: String?, completed: Boolean, isCTAClicked: Boolean) {}

    override fun onAdEnd(id: String?) {}

    override fun onAdRewarded(id: String?) {}

    override fun onAdLeftApplication(id: String?) {}

    override fun onAdViewed(id: String?) {}

    /** Load and play errors of the banner. */
    override fun onError(id: String?, cause: VungleException?) {
        // Once the ad is cached this becomes a show failure. Before that, NO_SERVE maps to 3,
        // PLACEMENT_NOT_FOUND to 6 and everything else to 0.
        VungleErrorReporter.report(this, cause)
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(banner)
        banner = null
    }
}
