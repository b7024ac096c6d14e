/*
 * Shares the Chartboost fullscreen flow between ad types. A subclass supplies the Ad through
 * createAd, and requestAd caches it. showAd shows it only while an Ad is held and Chartboost
 * reports it cached. The dismissible callbacks forward load, impression, click, show failure and
 * dismissal to the mediation agent. Most overrides are final, so subclasses vary only createAd and
 * requestAd.
 */
package com.velvovik.adapters.chartboost

import android.app.Activity
import com.chartboost.sdk.ads.Ad
import com.chartboost.sdk.callbacks.DismissibleAdCallback
import com.chartboost.sdk.events.CacheError
import com.chartboost.sdk.events.CacheEvent
import com.chartboost.sdk.events.ClickError
import com.chartboost.sdk.events.ClickEvent
import com.chartboost.sdk.events.DismissEvent
import com.chartboost.sdk.events.ImpressionEvent
import com.chartboost.sdk.events.ShowError
import com.chartboost.sdk.events.ShowEvent
import com.velvovik.mediation.MediationAgent

internal abstract class ChartboostFullscreenAgent(location: String) : MediationAgent(location),
    DismissibleAdCallback {

    /**
     * Set only while caching is in progress or done; cleared with its cache on disposal.
     */
    private var cachedAd: Ad? = null
    protected abstract fun createAd(): Ad

    final override fun disposeAd() {
        super.disposeAd()
        cachedAd?.clearCache()
        cachedAd = null
    }

    /**
     * Needs both the base agent's state and a held Ad, so a disposed agent never reports a cached
     * ad.
     */
    final override fun isAdCached(): Boolean {
        return super.isAdCached() && cachedAd != null
    }

    override fun requestAd() {
        val ad = createAd()
        if (ad.isCached()) onAdLoaded()
        else {
            ad.cache()
            cachedAd = ad
        }
    }

    final override fun showAd(activity: Activity) {
        val ad = cachedAd
        // Checks the Chartboost cache again at show time, since a held Ad may no longer be cached.
        if (ad != null && ad.isCached()) ad.show()
        else onAdNotReadyToShow()
    }

    final override fun onAdLoaded(event: CacheEvent, error: CacheError?) {
        CacheResultHandler.onCacheResult(this, error)
    }

    final override fun onAdClicked(event: ClickEvent, error: ClickError?) {
        if (error == null) onAdClicked()
        else warning("Ad click failed: ${error.code.name}")
    }

    /**
     * Only failures are forwarded; a successful show is reported later through
     * onImpressionRecorded.
     */
    final override fun onAdShown(event: ShowEvent, error: ShowError?) {
        if (error != null) {
            showFailed("${error.code.name} ${error.exception}")
        }
    }

    final override fun onAdDismiss(event: DismissEvent) {
        onAdClosed()
    }

    /**
     * The impression, not the show callback, marks the ad as shown, after its creative id is
     * stored.
     */
    final override fun onImpressionRecorded(event: ImpressionEvent) {
        creativeIdentifier = event.adID
        onAdShown()
    }

    final override fun onAdRequestedToShow(event: ShowEvent) {
        // Not used
    }

}
