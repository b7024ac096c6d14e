// Stand-in for Chartboost SDK (ads: Banner, Interstitial, Rewarded): written from its callers.
package com.chartboost.sdk.ads

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.chartboost.sdk.Chartboost
import com.chartboost.sdk.Mediation
import com.chartboost.sdk.callbacks.AdCallback
import com.chartboost.sdk.callbacks.BannerCallback
import com.chartboost.sdk.callbacks.DismissibleAdCallback
import com.chartboost.sdk.callbacks.RewardedCallback
import com.chartboost.sdk.events.CacheError
import com.chartboost.sdk.events.CacheEvent
import com.chartboost.sdk.events.ClickEvent
import com.chartboost.sdk.events.DismissEvent
import com.chartboost.sdk.events.ImpressionEvent
import com.chartboost.sdk.events.RewardEvent
import com.chartboost.sdk.events.ShowError
import com.chartboost.sdk.events.ShowEvent

interface Ad {
    fun isCached(): Boolean
    fun cache()
    fun show()
    fun clearCache()
}

/**
 * Cache and show of one ad, callbacks posted to the main looper. A fullscreen ad (with [shown]) is
 * used up by its show: [shown] runs after the impression.
 */
internal class AdState(
    private val location: String, private val callback: AdCallback, private val shown: (() -> Unit)? = null
) : Ad {
    private var cached = false
    private val adId get() = "$location-" + System.identityHashCode(this)

    override fun isCached() = cached

    override fun clearCache() {
        cached = false
    }

    override fun cache() = Chartboost.post {
        val code = when {
            location.isEmpty() -> CacheError.Code.BAD_REQUEST
            !Chartboost.isSdkStarted() -> CacheError.Code.SESSION_NOT_STARTED
            location in Chartboost.unfilled -> CacheError.Code.NO_AD_FOUND
            else -> null
        }
        cached = code == null
        callback.onAdLoaded(CacheEvent(adId), code?.let { CacheError(it) })
    }

    /**
     * Shown, impression and dismiss all run in one post here, while a Chartboost fullscreen ad is
     * dismissed only when the user closes it.
     */
    override fun show() = Chartboost.post {
        val event = ShowEvent()
        callback.onAdRequestedToShow(event)
        if (!cached) callback.onAdShown(event, ShowError(ShowError.Code.NO_CACHED_AD, null))
        else {
            callback.onAdShown(event, null)
            callback.onImpressionRecorded(ImpressionEvent(adId))
            if (shown != null) {
                cached = false
                shown.invoke()
            }
        }
    }
}

/** A plain view of the requested size; a click on it reports onAdClicked. */
class Banner(
    context: Context, location: String, size: BannerSize, callback: BannerCallback, mediation: Mediation?
) : View(context), Ad by AdState(location, callback) {
    enum class BannerSize(val width: Int, val height: Int) {
        STANDARD(320, 50), LEADERBOARD(728, 90), MEDIUM(300, 250)
    }

    /**
     * This is a blank view here, while a Chartboost banner renders the ad.
     */
    init {
        val density = context.resources.displayMetrics.density
        layoutParams = ViewGroup.LayoutParams((size.width * density).toInt(), (size.height * density).toInt())
        setOnClickListener { callback.onAdClicked(ClickEvent(), null) }
    }

    fun detach() {
        (parent as? ViewGroup)?.removeView(this)
    }
}

/** Shows once a cached ad: requested, shown, impression, then dismissed. */
class Interstitial(location: String, callback: DismissibleAdCallback, mediation: Mediation?) :
    Ad by AdState(location, callback, { callback.onAdDismiss(DismissEvent()) })

/** As an Interstitial, earning its reward before the dismiss. */
class Rewarded(location: String, callback: RewardedCallback, mediation: Mediation?) :
    Ad by AdState(location, callback, {
        callback.onRewardEarned(RewardEvent())
        callback.onAdDismiss(DismissEvent())
    })
