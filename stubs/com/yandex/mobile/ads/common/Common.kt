// Stand-in for the Yandex Mobile Ads SDK (core, inferred): init, request, errors, impression data
// and the full-screen ad base. Test hook: MobileAds.unfilled += "unit id" leaves that unit unfilled.
package com.yandex.mobile.ads.common

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper

/**
 * Makes no network request: initialize only posts its callback, AdRequest discards its targeting,
 * and FullscreenAd.show displays nothing, reporting shown, impression, reward hook and dismissal
 * in one main-looper task, whether or not a load succeeded.
 */
object MobileAds {
    @JvmField val unfilled = HashSet<String>()
    var userConsent: Boolean? = null
    var doNotSell: Boolean? = null
    var ageRestricted: Boolean? = null
    val main = Handler(Looper.getMainLooper())

    @JvmStatic
    fun initialize(context: Context, callback: () -> Unit) = main.post(callback)

    /** Posts the fill result of a unit: null when it fills, else the error. */
    fun fill(unitId: String, result: (AdRequestError?) -> Unit) = main.post {
        result(when (unitId) {
            "" -> AdRequestError(AdRequestError.INVALID_REQUEST, "Ad unit id is empty")
            in unfilled -> AdRequestError(AdRequestError.NO_FILL, "Ad request completed successfully, but there are no ads available")
            else -> null
        })
    }
}

class AdRequest(age: String?, gender: String?, location: Location?)

class AdRequestError(val code: Int, val description: String) {
    companion object {
        const val INVALID_REQUEST = 2
        const val NO_FILL = 4
    }
}

class ImpressionData

interface AdEventListener {
    fun onAdLoaded()
    fun onAdFailedToLoad(error: AdRequestError)
    fun onAdShown()
    fun onAdDismissed()
    fun onLeftApplication()
    fun onReturnedToApplication()
    fun onImpression(data: ImpressionData?)
}

open class FullscreenAd {
    private var unitId = ""
    protected var listener: AdEventListener? = null
    var isLoaded = false
        private set

    fun setAdUnitId(unitId: String) {
        this.unitId = unitId
    }

    fun loadAd(request: AdRequest) = MobileAds.fill(unitId) { error ->
        isLoaded = error == null
        if (error == null) listener?.onAdLoaded() else listener?.onAdFailedToLoad(error)
    }

    fun show() = MobileAds.main.post {
        isLoaded = false
        listener?.onAdShown()
        listener?.onImpression(ImpressionData())
        onRewarded()
        listener?.onAdDismissed()
    }

    protected open fun onRewarded() {}

    fun destroy() {
        listener = null
    }
}
