/*
 * Wraps one InMobiBanner through the preload flow. preload creates the banner with privacy extras
 * from InMobiUtils and starts fetching. Fetch results go to the InMobiBiddingUnit with this agent
 * instead of the agent's own load callbacks. requestAd then loads the fetched ad on the main
 * thread and reports load, failure and click. disposeAd destroys the banner on the main thread.
 */
package com.velvovik.adapters.inmobi

import android.content.Context
import com.velvovik.mediation.MediationBannerAgent
import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.listeners.BannerAdEventListener

/** Banner of an SDK-side bid: preload fetches the bid, the request loads what was fetched. */
internal class InMobiBidBannerAgent(private val placement: Long, private val unit: InMobiBiddingUnit) :
    MediationBannerAgent(placement.toString()), InMobiBiddingUnit.BiddingListener {

    /**
     * Set by preload and cleared by disposeAd. onRequestMainThread requires it to be non-null, so
     * preload must come before requestAd.
     */
    private var banner: InMobiBanner? = null

    private val listener = object : BannerAdEventListener() {
        override fun onAdFetchSuccessful(ad: InMobiBanner, info: AdMetaInfo) {
            // A successful fetch hands the meta info to the bidding unit; the agent itself reports
            // nothing yet.
            unit.onInfoReceived(this@InMobiBidBannerAgent, info)
        }

        override fun onAdFetchFailed(ad: InMobiBanner, status: InMobiAdRequestStatus) {
            unit.onRequestFailed(this@InMobiBidBannerAgent, status)
        }

        override fun onAdLoadSucceeded(ad: InMobiBanner, info: AdMetaInfo) {
            // The creative id is stored before onAdLoaded, so it is already set when the load is
            // reported.
            creativeIdentifier = info.creativeID
            onAdLoaded()
        }

        override fun onAdLoadFailed(ad: InMobiBanner, status: InMobiAdRequestStatus) {
            val error = InMobiUtils.toBiddingError(status)
            // NO_FILL becomes code 3, REQUEST_INVALID becomes 6, and every other status becomes 0,
            // always with the status message.
            onAdFailedToLoad(error.message, error.code)
        }

        override fun onAdClicked(ad: InMobiBanner, params: Map<Any, Any>) {
            onAdClicked()
        }
    }

    override fun preload(context: Context, bidding: InMobiBiddingUnit) {
        val ad = InMobiBanner(context, placement)
        ad.setListener(listener)
        ad.setExtras(InMobiUtils.createExtras(privacySettings))
        banner = ad
        ad.preloadManager.preload()
    }

    override fun getView(): InMobiBanner? {
        return banner
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun onRequestMainThread() {
        val ad = banner!!
        // Layout params are applied on the main thread just before load.
        ad.layoutParams = createLayoutParams()
        // load uses what preload fetched instead of sending a new request.
        ad.preloadManager.load()
    }

    override fun disposeAd() {
        super.disposeAd()
        // Destruction is queued for the main thread, where onDestroyMainThread calls destroy on
        // the banner.
        destroyMainThread(banner)
        banner = null
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        // Only InMobiBanner targets are destroyed here; other targets get just the base handling.
        if (target is InMobiBanner) target.destroy()
    }
}
