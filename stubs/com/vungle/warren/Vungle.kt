// Stand-in for the Vungle SDK (init, bid token, video, native and banner ads; init, the privacy flags,
// NativeAd and VungleBanner inferred). Test hook: Vungle.unfilled += "placement".
package com.vungle.warren

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.vungle.warren.error.VungleException

/**
 * Imitates the Vungle SDK with no network request: init accepts any non-empty app id, every load
 * goes through fill on the main looper, which fails for an empty or listed placement, and the bid
 * token is built from the app and placement ids rather than fetched.
 */
interface LoadAdCallback {
    fun onAdLoad(id: String?)
    fun onError(id: String?, cause: VungleException?)
}

interface PlayAdCallback {
    fun creativeId(id: String?)
    fun onAdStart(id: String?)
    fun onAdEnd(id: String?, completed: Boolean, isCTAClicked: Boolean)
    fun onAdEnd(id: String?)
    fun onAdClick(id: String?)
    fun onAdRewarded(id: String?)
    fun onAdLeftApplication(id: String?)
    fun onError(id: String?, cause: VungleException?)
    fun onAdViewed(id: String?)
}

interface NativeAdListener {
    fun onNativeAdLoaded(nativeAd: NativeAd?)
    fun creativeId(id: String?)
    fun onAdImpression(id: String?)
    fun onAdClick(id: String?)
    fun onAdLeftApplication(id: String?)
    fun onAdLoadError(id: String?, ex: VungleException?)
    fun onAdPlayError(id: String?, ex: VungleException?)
}

/**
 * The muted flag is dropped here, and playAd never reads the config either, unlike the real SDK,
 * where it sets the sound of the ad.
 */
class AdConfig {
    fun setMuted(muted: Boolean) {}
}

object Vungle {
    @JvmField val unfilled = HashSet<String>()
    var gdprConsent: Boolean? = null
    var doNotSell: Boolean? = null
    var childDirected: Boolean? = null
    private var appId = ""
    private val loaded = HashSet<String>()
    internal val main = Handler(Looper.getMainLooper())

    @JvmStatic
    fun init(appId: String, context: Context, callback: (String?) -> Unit) = main.post {
        this.appId = appId
        callback(if (appId.isEmpty()) "App id is empty" else null)
    }

    @JvmStatic
    fun isInitialized() = appId.isNotEmpty()

    /**
     * Always empty in this stub, where the real SDK returns the placements configured for the app.
     */
    @JvmStatic
    fun getValidPlacements(): Collection<String> = emptyList()

    @JvmStatic
    fun getAvailableBidTokens(context: Context, placementId: String, size: Int): String? =
        if (isInitialized()) "bidtoken-$appId-$placementId" else null

    @JvmStatic
    fun canPlayAd(id: String, markup: String?) = "$id$markup" in loaded

    @JvmStatic
    fun loadAd(id: String, markup: String?, config: AdConfig, callback: LoadAdCallback) {
        fill(id, { callback.onError(id, it) }) {
            loaded += "$id$markup"
            callback.onAdLoad(id)
        }
    }

    /**
     * Shows nothing and reports a whole completed, rewarded playback in one main-looper task, even
     * for a placement never loaded, where the real SDK plays a video ad.
     */
    @JvmStatic
    fun playAd(id: String, markup: String?, config: AdConfig, callback: PlayAdCallback) = main.post {
        loaded -= "$id$markup"
        callback.creativeId("creative-$id")
        callback.onAdStart(id)
        callback.onAdViewed(id)
        callback.onAdRewarded(id)
        callback.onAdEnd(id, true, false)
        callback.onAdEnd(id)
    }

    internal fun fill(id: String, error: (VungleException) -> Unit, loaded: () -> Unit) = main.post {
        when {
            !isInitialized() -> error(VungleException(VungleException.VUNGLE_NOT_INTIALIZED))
            id.isEmpty() -> error(VungleException(VungleException.PLACEMENT_NOT_FOUND))
            id in unfilled -> error(VungleException(VungleException.NO_SERVE))
            else -> loaded()
        }
    }
}

class NativeAd(context: Context, private val placementId: String) {
    val title = "Ad $placementId"
    val body = "Vungle native ad"
    val callToAction = "Open"
    private var listener: NativeAdListener? = null

    fun loadAd(config: AdConfig, markup: String?, listener: NativeAdListener) {
        this.listener = listener
        Vungle.fill(placementId, { listener.onAdLoadError(placementId, it) }) {
            listener.creativeId("creative-$placementId")
            listener.onNativeAdLoaded(this)
        }
    }

    fun registerViewForInteraction(view: View) {
        view.setOnClickListener { listener?.onAdClick(placementId) }
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                listener?.onAdImpression(placementId)
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
    }

    fun destroy() {
        listener = null
    }
}

/** A plain View of the requested size (dp) loaded with a bid markup; a click goes to its play callback. */
class VungleBanner(context: Context, private val placementId: String, width: Int, height: Int, play: PlayAdCallback) :
    View(context) {
    init {
        val d = resources.displayMetrics.density
        layoutParams = ViewGroup.LayoutParams((width * d).toInt(), (height * d).toInt())
        setOnClickListener { play.onAdClick(placementId) }
    }

    fun loadAd(markup: String?, callback: LoadAdCallback) {
        Vungle.fill(placementId, { callback.onError(placementId, it) }) { callback.onAdLoad(placementId) }
    }
}
