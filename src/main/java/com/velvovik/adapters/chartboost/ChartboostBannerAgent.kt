/*
 * Adapts a Chartboost banner to the mediation banner agent: requestAd builds a Banner at the
 * chosen size and starts caching, and the Chartboost callbacks report load, click and show
 * outcomes back through the base agent. Resume then shows the banner. Two flags link request,
 * resume and clean-up. A request arms one show on the next resume, and that show arms one cache
 * clear, done by impressionComplete or disposeAd.
 */
package com.velvovik.adapters.chartboost

import com.chartboost.sdk.Mediation
import com.chartboost.sdk.ads.Banner
import com.chartboost.sdk.callbacks.BannerCallback
import com.chartboost.sdk.events.CacheError
import com.chartboost.sdk.events.CacheEvent
import com.chartboost.sdk.events.ClickError
import com.chartboost.sdk.events.ClickEvent
import com.chartboost.sdk.events.ImpressionEvent
import com.chartboost.sdk.events.ShowError
import com.chartboost.sdk.events.ShowEvent
import com.velvovik.mediation.MediationBannerAgent

internal class ChartboostBannerAgent(location: String, private val mediation: Mediation) :
    MediationBannerAgent(location), BannerCallback {

    /**
     * Returned by getView and cleared on disposal.
     */
    private var banner: Banner? = null
    /**
     * Set by requestAd and consumed by the next resume, so each request leads to at most one show
     * call.
     */
    private var showOnResume = false
    /**
     * True from the show in resume until impressionComplete clears the banner cache, so clearCache
     * runs once per show.
     */
    private var cachePending = false

    // Size id 1 is the leaderboard, 2 the medium rectangle.
    private val bannerSize: Banner.BannerSize
        get() = when (sizeId) {
            1 -> Banner.BannerSize.LEADERBOARD
            2 -> Banner.BannerSize.MEDIUM
            else -> Banner.BannerSize.STANDARD
        }

    override fun getView(): Banner? {
        return banner
    }

    /**
     * Both destroyMainThread and impressionComplete read view, so they must run before banner is
     * set to null.
     */
    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(view)
        impressionComplete()
        banner = null
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        // Only Banner targets are detached; other types get just the base handling.
        if (target is Banner) {
            target.detach()
        }
    }

    override fun impressionComplete() {
        if (cachePending) {
            cachePending = false
            view?.clearCache()
        }
    }

    /**
     * The creative id is recorded before the cache result, success or error, goes to
     * CacheResultHandler.
     */
    override fun onAdLoaded(event: CacheEvent, error: CacheError?) {
        creativeIdentifier = event.adID
        CacheResultHandler.onCacheResult(this, error)
    }

    override fun onAdClicked(event: ClickEvent, error: ClickError?) {
        if (error == null) {
            onAdClicked()
        } else {
            warning("Ad Click failed: ${error.code.name}")
        }
    }

    override fun onAdShown(event: ShowEvent, error: ShowError?) {
        if (error != null) {
            warning("Show failed: ${error.code.name}")
        }
    }

    override fun onImpressionRecorded(event: ImpressionEvent) {
        creativeIdentifier = event.adID
    }

    override fun onAdRequestedToShow(event: ShowEvent) {

    }

    /**
     * A fresh Banner is built with the application context on every request. If it is already
     * cached, the load is reported at once. Otherwise caching starts and the banner is kept for
     * the cache callbacks and the resume step.
     */
    override fun requestAd() {
        showOnResume = true
        val context = context.applicationContext
        val banner = Banner(context, placementId, bannerSize, this, mediation)
        if (banner.isCached()) onAdLoaded()
        else {
            banner.cache()
            this.banner = banner
        }
    }

    /**
     * Only the first resume after a request shows the banner; later resumes do nothing here until
     * the next request.
     */
    override fun resume() {
        super.resume()
        if (showOnResume) {
            showOnResume = false
            cachePending = true
            view?.show()
        }
    }
}
