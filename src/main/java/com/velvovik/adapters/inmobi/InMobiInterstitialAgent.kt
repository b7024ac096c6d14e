/*
 * Wraps an InMobiInterstitial for both plain and bidding use. Without a bidding unit, a request
 * simply loads the interstitial. With one, the bidding unit first calls preload, which fetches a
 * bid through the preload manager, and the later request finishes the load through that same
 * manager. The inner listener splits InMobi callbacks: fetch results go only to the bidding unit,
 * while load, display, click, dismissal, display failure and reward go to the agent.
 */
package com.velvovik.adapters.inmobi

import android.app.Activity
import android.content.Context
import com.velvovik.mediation.MediationAgent
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.InterstitialAdEventListener

internal class InMobiInterstitialAgent(
    private val placement: Long,
    biddingUnit: InMobiBiddingUnit?
) : MediationAgent(placement.toString()),
    InMobiBiddingUnit.BiddingListener {

    /**
     * Created lazily and reused until disposal, so a preload and the later load act on the same
     * interstitial.
     */
    private var interstitial: InMobiInterstitial? = null
    private val listener = InterstitialListener(biddingUnit)

    init {
        isShowWithoutNetwork = false
    }

    /**
     * The privacy extras are set before the ad is stored and returned, so every load path uses
     * them.
     */
    fun createInterstitial(activity: Activity): InMobiInterstitial {
        val ad = InMobiInterstitial(activity, placement, listener)
        ad.setExtras(InMobiUtils.createExtras(privacySettings))
        interstitial = ad
        return ad
    }

    override fun disposeAd() {
        super.disposeAd()
        interstitial = null
    }

    override fun isAdCached(): Boolean {
        return super.isAdCached() && interstitial != null
    }

    override fun onRequestMainThread() {
        // Reuses the interstitial made during preload, if any, so the bidding load completes the
        // bid that was fetched.
        val ad = interstitial ?: createInterstitial(findActivity())
        // A bidding unit means preload already fetched the ad, so the load goes through the
        // preload manager rather than a fresh load.
        if (listener.biddingUnit != null) {
            ad.preloadManager.load()
        } else {
            ad.load()
        }
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun showAd(activity: Activity) {
        val ad = interstitial
        // A missing interstitial and one that is not ready both end in onAdNotReadyToShow.
        if (ad?.isReady == true) {
            ad.show()
        } else {
            onAdNotReadyToShow()
        }
    }

    override fun preload(context: Context, bidding: InMobiBiddingUnit) {
        val ad = interstitial
            ?: createInterstitial(context as? Activity ?: findActivity())
        ad.preloadManager.preload()
    }

    private inner class InterstitialListener(val biddingUnit: InMobiBiddingUnit?) :
        InterstitialAdEventListener() {

        override fun onAdLoadSucceeded(interstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
            creativeIdentifier = adMetaInfo.creativeID
            onAdLoaded()
        }

        /**
         * Fetch results feed only the bid; the load state is reported separately through
         * onAdLoadSucceeded.
         */
        override fun onAdFetchSuccessful(interstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {
            biddingUnit?.onInfoReceived(this@InMobiInterstitialAgent, adMetaInfo)
        }

        override fun onAdLoadFailed(
            interstitial: InMobiInterstitial,
            requestStatus: InMobiAdRequestStatus
        ) {
            // Uses the same status mapping as the bidding unit and passes on its message and code.
            val bidError = InMobiUtils.toBiddingError(requestStatus)
            onAdFailedToLoad(bidError.message, bidError.code)
        }

        override fun onAdFetchFailed(
            interstitial: InMobiInterstitial,
            requestStatus: InMobiAdRequestStatus
        ) {
            // Without a bidding unit a fetch failure is dropped, since only bidding uses the fetch
            // step.
            biddingUnit?.onRequestFailed(this@InMobiInterstitialAgent, requestStatus)
        }

        override fun onAdDisplayed(interstitial: InMobiInterstitial, info: AdMetaInfo) {
            onAdShown()
        }

        override fun onAdDismissed(interstitial: InMobiInterstitial) {
            onAdClosed()
        }

        override fun onAdClicked(interstitial: InMobiInterstitial, params: Map<Any, Any>) {
            onAdClicked()
        }

        override fun onAdDisplayFailed(interstitial: InMobiInterstitial) {
            showFailed("Internal")
        }

        /**
         * Unlocked rewards mark the ad completed; the reward map itself is ignored.
         */
        override fun onRewardsUnlocked(
            interstitial: InMobiInterstitial,
            rewards: Map<Any, Any>
        ) {
            onAdCompleted()
        }
    }
}
