// Stand-in for DT Exchange (Inneractive) SDK (init, ad spots, fullscreen controllers): written from its callers.
// Test hook: `InneractiveAdManager.unfilled += "spotId"` leaves that spot unfilled.
package com.fyber.inneractive.sdk.external

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

object InneractiveAdManager {
    @JvmField
    val unfilled = HashSet<String>()
    var gdprConsent: Boolean? = null
    var usPrivacy: String? = null
    private var appId = ""

    internal fun post(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }

    fun getVersion() = "8.2.7"

    fun isInitialized() = appId.isNotEmpty()

    /** Initializes with an app id; without one the listener gets an error. */
    fun initialize(context: Context, appId: String, listener: OnInitializedListener) = post {
        this.appId = appId
        listener.onInitialized(if (appId.isEmpty()) InneractiveErrorCode.INVALID_INPUT else null)
    }
}

fun interface OnInitializedListener {
    fun onInitialized(error: InneractiveErrorCode?)
}

enum class InneractiveErrorCode { NO_FILL, INVALID_INPUT, SDK_NOT_INITIALIZED }

class InneractiveAdRequest(val spotId: String)

class ImpressionData(val creativeId: String?)

class InneractiveAdSpotManager private constructor() {
    fun createSpot(): InneractiveAdSpot = Spot()

    companion object {
        private val instance = InneractiveAdSpotManager()

        @JvmStatic
        fun get() = instance
    }
}

interface InneractiveAdSpot {
    val selectedUnitController: InneractiveUnitController?
    val isReady: Boolean
    fun addUnitController(controller: InneractiveUnitController)
    fun setRequestListener(listener: RequestListener)
    fun requestAd(request: InneractiveAdRequest)
    fun loadAd(token: String)
    fun destroy()

    interface RequestListener {
        fun onInneractiveSuccessfulAdRequest(spot: InneractiveAdSpot?)
        fun onInneractiveFailedAdRequest(spot: InneractiveAdSpot?, code: InneractiveErrorCode?)
    }
}

internal class Spot : InneractiveAdSpot {
    private var controller: InneractiveUnitController? = null
    private var listener: InneractiveAdSpot.RequestListener? = null
    override var isReady = false
    override val selectedUnitController get() = if (isReady) controller else null

    override fun addUnitController(controller: InneractiveUnitController) {
        this.controller = controller
        (controller as? InneractiveFullscreenUnitController)?.spot = this
    }

    override fun setRequestListener(listener: InneractiveAdSpot.RequestListener) {
        this.listener = listener
    }

    override fun requestAd(request: InneractiveAdRequest) = load(request.spotId)

    /** A bid token names the spot it was issued for. */
    override fun loadAd(token: String) = load(token)

    /**
     * requestAd and loadAd both end here, so a bid token is read as a spot id; DT Exchange fetches
     * fill over the network and renders the ad markup the token carries.
     */
    private fun load(id: String) = InneractiveAdManager.post {
        val code = when {
            !InneractiveAdManager.isInitialized() -> InneractiveErrorCode.SDK_NOT_INITIALIZED
            id.isEmpty() -> InneractiveErrorCode.INVALID_INPUT
            id in InneractiveAdManager.unfilled -> InneractiveErrorCode.NO_FILL
            else -> null
        }
        isReady = code == null
        if (code == null) listener?.onInneractiveSuccessfulAdRequest(this)
        else listener?.onInneractiveFailedAdRequest(this, code)
    }

    override fun destroy() {
        isReady = false
        listener = null
    }
}

interface InneractiveUnitController {
    class AdDisplayError(private val reason: String) {
        override fun toString() = reason
    }
}

class InneractiveFullscreenVideoContentController

interface InneractiveFullscreenAdEventsListenerWithImpressionData {
    fun onAdImpression(spot: InneractiveAdSpot?)
    fun onAdImpression(spot: InneractiveAdSpot?, data: ImpressionData)
    fun onAdClicked(spot: InneractiveAdSpot?)
    fun onAdWillCloseInternalBrowser(spot: InneractiveAdSpot?)
    fun onAdWillOpenExternalApp(spot: InneractiveAdSpot?)
    fun onAdEnteredErrorState(spot: InneractiveAdSpot?, error: InneractiveUnitController.AdDisplayError?)
    fun onAdDismissed(spot: InneractiveAdSpot?)
}

interface InneractiveFullScreenAdRewardedListener {
    fun onAdRewarded(spot: InneractiveAdSpot?)
}

/** Shows the spot's ad once: impression, reward (when a rewarded listener is set), dismissed. */
class InneractiveFullscreenUnitController : InneractiveUnitController {
    internal var spot: Spot? = null
    private var events: InneractiveFullscreenAdEventsListenerWithImpressionData? = null
    private var rewarded: InneractiveFullScreenAdRewardedListener? = null

    /**
     * The content controller is ignored in this stub, unlike DT Exchange, which uses it to play
     * the video.
     */
    fun addContentController(controller: InneractiveFullscreenVideoContentController) {}

    fun setEventsListener(listener: InneractiveFullscreenAdEventsListenerWithImpressionData) {
        events = listener
    }

    fun setRewardedListener(listener: InneractiveFullScreenAdRewardedListener) {
        rewarded = listener
    }

    /**
     * Nothing is displayed, and a ready spot is rewarded on every show; DT Exchange opens a
     * full-screen ad and rewards only completion.
     */
    fun show(activity: Activity) {
        val spot = spot
        InneractiveAdManager.post {
            if (spot?.isReady != true) events?.onAdEnteredErrorState(spot, InneractiveUnitController.AdDisplayError("Ad not ready"))
            else {
                spot.isReady = false
                events?.onAdImpression(spot)
                events?.onAdImpression(spot, ImpressionData("crid-" + System.identityHashCode(spot)))
                rewarded?.onAdRewarded(spot)
                events?.onAdDismissed(spot)
            }
        }
    }
}
