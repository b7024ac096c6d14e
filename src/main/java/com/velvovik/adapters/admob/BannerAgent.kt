/*
 * Adapts an AdMob banner view to the mediation banner contract. requestAd creates the view lazily
 * and calls requestMainThread, whose main-thread callback sets the size, unit id and listeners
 * before loading. The AdMob listener forwards load, failure and click events to the agent's
 * callbacks or to AdMobUtils, and paid events arrive through onPaidEvent. Subclasses can swap the
 * view type through createView and the load call through loadAd. disposeAd destroys the view on
 * the main thread and clears it, so the next request builds a new one.
 */
package com.velvovik.adapters.admob

import android.content.Context
import android.graphics.Color
import android.view.View
import com.velvovik.mediation.MediationBannerAgent
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.BaseAdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener

internal open class BannerAgent(
    adUnit: String,
    private val ownRefresh: Boolean
) : MediationBannerAgent(adUnit, ownRefresh), OnPaidEventListener {

    private var view: BaseAdView? = null

    init {
        waitForPayments = true
    }

    /**
     * Adaptive and inline sizes are computed from the requested width (and height for inline).
     * Otherwise the fixed size is picked by sizeId: 1 gives LEADERBOARD, 2 gives MEDIUM_RECTANGLE,
     * and any other id falls back to BANNER.
     */
    private fun convertSize(size: com.cleversolutions.ads.AdSize): com.google.android.gms.ads.AdSize {
        return if (size.isAdaptive) {
            com.google.android.gms.ads.AdSize
                .getCurrentOrientationAnchoredAdaptiveBannerAdSize(contextService.context, size.width)
        } else if (size.isInline) {
            com.google.android.gms.ads.AdSize
                .getInlineAdaptiveBannerAdSize(size.width, size.height)
        } else when (sizeId) {
            1 -> com.google.android.gms.ads.AdSize.LEADERBOARD
            2 -> com.google.android.gms.ads.AdSize.MEDIUM_RECTANGLE
            else -> com.google.android.gms.ads.AdSize.BANNER
        }
    }

    override fun getView(): BaseAdView? {
        return view
    }

    protected open fun createView(context: Context): BaseAdView {
        return AdView(context)
    }

    protected open fun loadAd(request: AdRequest.Builder) {
        // This assumes requestAd already created the view; with no view the !! throws.
        getView()!!.loadAd(request.build())
    }

    final override fun disposeAd() {
        super.disposeAd()
        // The view is read before the field is cleared, so destroyMainThread still receives it.
        destroyMainThread(getView())
        view = null
    }

    final override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        // Only an AdView is destroyed here; any other BaseAdView returned by createView is left to
        // the base handler.
        if (target is AdView) target.destroy()
    }

    override fun onPaidEvent(value: AdValue) {
        AdMobUtils.reportPaidEvent(this, value)
    }

    final override fun onRequestMainThread() {
        val adView = getView()!!
        adView.visibility = View.VISIBLE
        // If the view reads back as not VISIBLE right after being set to VISIBLE, the system is
        // treated as blocking it and the request is aborted with an Error.
        if (adView.visibility != View.VISIBLE) throw Error("Ad blocked by OS")
        adView.setBackgroundColor(Color.TRANSPARENT)
        adView.setAdSize(convertSize(size))
        adView.setAdUnitId(placementId)
        adView.adListener = object : AdListener() {
            override fun onAdClicked() {
                this@BannerAgent.onAdClicked()
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                AdMobUtils.reportLoadError(this@BannerAgent, error)
            }

            override fun onAdLoaded() {
                // The response id is read before onAdLoaded so the creative id is already set when
                // the load is reported.
                creativeIdentifier = getView()?.responseInfo?.responseId
                this@BannerAgent.onAdLoaded()
            }
        }
        adView.setOnPaidEventListener(this)
        loadAd(AdMobUtils.createRequestBuilder(this))
    }

    final override fun pause() {
        getView()?.pause()
        super.pause()
    }

    final override fun requestAd() {
        if (getView() == null) {
            view = createView(contextService.context)
        }
        // When the agent runs its own refresh, refreshable is left untouched. Otherwise it is true
        // only for an interval under 30: 20 gives true, 30 gives false.
        if (!ownRefresh) {
            refreshable = adSettings.bannerRefreshInterval < 30
        }
        requestMainThread()
    }

    final override fun resume() {
        super.resume()
        // The base resumes before the view, the reverse of pause, where the view pauses first.
        getView()?.resume()
    }
}
