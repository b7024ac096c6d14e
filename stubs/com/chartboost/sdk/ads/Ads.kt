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

/** Cache and show shared by the ads: callbacks posted to the main looper. */
internal class AdState(private val location: String, private val callback: AdCallback) {
    var cached = false
    private val adId get() = "$location-" + System.identityHashCode(this)

    fun cache() = Chartboost.post {
        val code = when {
            location.isEmpty() -> CacheError.Code.BAD_REQUEST
            !Chartboost.isSdkStarted() -> CacheError.Code.SESSION_NOT_STARTED
            location in Chartboost.unfilled -> CacheError.Code.NO_AD_FOUND
            else -> null
        }
        cached = code == null
        callback.onAdLoaded(CacheEvent(adId), code?.let { CacheError(it) })
    }

    fun show(then: () -> Unit) = Chartboost.post {
        val event = ShowEvent()
        callback.onAdRequestedToShow(event)
        if (!cached) callback.onAdShown(event, ShowError(ShowError.Code.NO_CACHED_AD, null))
        else {
            callback.onAdShown(event, null)
            callback.onImpressionRecorded(ImpressionEvent(adId))
            then()
        }
    }
}

/** A plain view of the requested size; a click on it reports onAdClicked. */
class Banner(
    context: Context, location: String, size: BannerSize, callback: BannerCallback, mediation: Mediation?
) : View(context), Ad {
    enum class BannerSize(val width: Int, val height: Int) {
        STANDARD(320, 50), LEADERBOARD(728, 90), MEDIUM(300, 250)
    }

    private val state = AdState(location, callback)

    init {
        val density = context.resources.displayMetrics.density
        layoutParams = ViewGroup.LayoutParams((size.width * density).toInt(), (size.height * density).toInt())
        setOnClickListener { callback.onAdClicked(ClickEvent(), null) }
    }

    override fun isCached() = state.cached
    override fun cache() = state.cache()
    override fun show() = state.show {}
    override fun clearCache() {
        state.cached = false
    }

    fun detach() {
        (parent as? ViewGroup)?.removeView(this)
    }
}

/** Shows once a cached ad: requested, shown, impression, then dismissed. */
open class Interstitial(location: String, private val callback: DismissibleAdCallback, mediation: Mediation?) : Ad {
    private val state = AdState(location, callback)

    override fun isCached() = state.cached
    override fun cache() = state.cache()
    override fun show() = state.show {
        state.cached = false
        onCompleted()
        callback.onAdDismiss(DismissEvent())
    }

    override fun clearCache() {
        state.cached = false
    }

    protected open fun onCompleted() {}
}

/** An Interstitial that earns its reward before the dismiss. */
class Rewarded(location: String, private val callback: RewardedCallback, mediation: Mediation?) :
    Interstitial(location, callback, mediation) {
    override fun onCompleted() = callback.onRewardEarned(RewardEvent())
}
