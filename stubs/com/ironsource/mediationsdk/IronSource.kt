// Stand-in for the IronSource SDK (demand-only interstitial, rewarded and banner; LevelPlay banner).
// Test hook: `IronSourceStub.unfilled += instanceId` leaves an instance unfilled ("LevelPlay" for the
// LevelPlay banner, which has no instance id); an empty instance id is a bad request.
// `IronSource.lastConsent` and `IronSource.metaData` keep what setConsent / setMetaData received (reset them in a test).
package com.ironsource.mediationsdk

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyInterstitialListener
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyRewardedVideoListener
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.InitializationListener

object IronSourceStub {
    @JvmField val unfilled = HashSet<String>()
    private val main = Handler(Looper.getMainLooper())

    internal fun post(action: () -> Unit) {
        main.post(action)
    }

    internal fun error(id: String) = when {
        id.isEmpty() -> IronSourceError(IronSourceError.ERROR_INVALID_REQUEST, "Instance id is empty")
        id in unfilled -> IronSourceError(IronSourceError.ERROR_NO_FILL, "No ads to show")
        else -> null
    }

    /** Posts [shown] once [view] is on screen. */
    internal fun onScreen(view: View, shown: () -> Unit) {
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                v.removeOnAttachStateChangeListener(this)
                post(shown)
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
    }
}

object IronSource {
    private var interstitialListener: ISDemandOnlyInterstitialListener? = null
    private var rewardedListener: ISDemandOnlyRewardedVideoListener? = null
    private val readyInterstitials = HashSet<String>()
    private val readyRewarded = HashSet<String>()
    private val demandOnlyBanners = HashMap<String, ISDemandOnlyBannerLayout>()
    internal val impressionListeners = ArrayList<ImpressionDataListener>()

    @JvmStatic
    fun init(context: Context, appKey: String, listener: InitializationListener) {
        IronSourceStub.post {
            listener.onInitializationComplete(
                if (appKey.isEmpty()) IronSourceError(IronSourceError.ERROR_INVALID_REQUEST, "App key is empty") else null
            )
        }
    }

    var lastConsent: Boolean? = null
    val metaData = HashMap<String, String>()

    @JvmStatic
    fun setConsent(consent: Boolean) {
        lastConsent = consent
    }

    @JvmStatic
    fun setMetaData(key: String, value: String) {
        metaData[key] = value
    }

    @JvmStatic
    fun setISDemandOnlyInterstitialListener(listener: ISDemandOnlyInterstitialListener) {
        interstitialListener = listener
    }

    @JvmStatic
    fun setISDemandOnlyRewardedVideoListener(listener: ISDemandOnlyRewardedVideoListener) {
        rewardedListener = listener
    }

    @JvmStatic
    fun isISDemandOnlyInterstitialReady(id: String) = id in readyInterstitials

    @JvmStatic
    fun loadISDemandOnlyInterstitial(activity: Activity, id: String) =
        load(id, readyInterstitials, { interstitialListener?.onInterstitialAdLoadFailed(id, it) }) {
            interstitialListener?.onInterstitialAdReady(id)
        }

    /**
     * Nothing is drawn in this stub: opened and closed are posted together, and clicks are never
     * reported, while IronSource reports closed only when the user dismisses the ad.
     */
    @JvmStatic
    fun showISDemandOnlyInterstitial(id: String) =
        show(id, readyInterstitials, { interstitialListener?.onInterstitialAdShowFailed(id, it) }) {
            interstitialListener?.onInterstitialAdOpened(id)
            interstitialListener?.onInterstitialAdClosed(id)
        }

    @JvmStatic
    fun isISDemandOnlyRewardedVideoAvailable(id: String) = id in readyRewarded

    @JvmStatic
    fun loadISDemandOnlyRewardedVideo(activity: Activity, id: String) =
        load(id, readyRewarded, { rewardedListener?.onRewardedVideoAdLoadFailed(id, it) }) {
            rewardedListener?.onRewardedVideoAdLoadSuccess(id)
        }

    /**
     * Opened, rewarded and closed are posted together with nothing on screen, whereas IronSource
     * reports them as the video plays and the user closes it.
     */
    @JvmStatic
    fun showISDemandOnlyRewardedVideo(id: String) =
        show(id, readyRewarded, { rewardedListener?.onRewardedVideoAdShowFailed(id, it) }) {
            rewardedListener?.onRewardedVideoAdOpened(id)
            rewardedListener?.onRewardedVideoAdRewarded(id)
            rewardedListener?.onRewardedVideoAdClosed(id)
        }

    private fun load(id: String, ready: HashSet<String>, failed: (IronSourceError) -> Unit, loaded: () -> Unit) {
        val error = IronSourceStub.error(id)
        IronSourceStub.post {
            if (error != null) failed(error)
            else {
                ready += id
                loaded()
            }
        }
    }

    private fun show(id: String, ready: HashSet<String>, failed: (IronSourceError) -> Unit, shown: () -> Unit) {
        val loaded = ready.remove(id)
        IronSourceStub.post {
            if (loaded) shown() else failed(IronSourceError(IronSourceError.ERROR_NO_FILL, "No ads to show"))
        }
    }

    /**
     * The size is ignored in this stub, whereas IronSource creates the banner at that size.
     */
    @JvmStatic
    fun createBannerForDemandOnly(activity: Activity, size: ISBannerSize) = ISDemandOnlyBannerLayout(activity)

    @JvmStatic
    fun loadISDemandOnlyBanner(activity: Activity, layout: ISDemandOnlyBannerLayout, id: String) {
        val error = IronSourceStub.error(id)
        IronSourceStub.post {
            if (error != null) layout.listener?.onBannerAdLoadFailed(id, error)
            else {
                demandOnlyBanners[id] = layout
                layout.instanceId = id
                layout.listener?.onBannerAdLoaded(id)
            }
        }
    }

    @JvmStatic
    fun destroyISDemandOnlyBanner(id: String) {
        demandOnlyBanners.remove(id)?.listener = null
    }

    /**
     * The size is ignored here as well.
     */
    @JvmStatic
    fun createBanner(activity: Activity, size: ISBannerSize) = IronSourceBannerLayout(activity)

    @JvmStatic
    fun loadBanner(layout: IronSourceBannerLayout) {
        val error = IronSourceStub.error("LevelPlay")
        IronSourceStub.post {
            if (layout.isDestroyed) return@post
            if (error != null) layout.listener?.onAdLoadFailed(error)
            else layout.listener?.onAdLoaded(AdInfo("isa-" + System.identityHashCode(layout)))
        }
    }

    @JvmStatic
    fun destroyBanner(layout: IronSourceBannerLayout) {
        layout.isDestroyed = true
        layout.listener = null
    }

    @JvmStatic
    fun addImpressionDataListener(listener: ImpressionDataListener) {
        if (listener !in impressionListeners) impressionListeners += listener
    }

    @JvmStatic
    fun removeImpressionDataListener(listener: ImpressionDataListener) {
        impressionListeners -= listener
    }
}
