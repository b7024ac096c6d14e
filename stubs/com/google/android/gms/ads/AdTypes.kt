// Stand-in for Google Mobile Ads (listeners, request, sizes, values, errors).
package com.google.android.gms.ads

import android.content.Context
import android.os.Bundle
import com.google.ads.mediation.admob.AdMobAdapter

open class AdListener {
    open fun onAdClicked() {}
    open fun onAdFailedToLoad(error: LoadAdError) {}
    open fun onAdLoaded() {}
}

fun interface OnPaidEventListener {
    fun onPaidEvent(value: AdValue)
}

/** [extras]: the network extras added to the request (e.g. "npa", "rdp"). */
class AdRequest private constructor(val extras: Bundle) {
    class Builder {
        private val extras = Bundle()

        /** AdMob's own ads read only the extras keyed by its AdMobAdapter. */
        fun addNetworkExtrasBundle(adapterClass: Class<*>, bundle: Bundle) = apply {
            if (adapterClass == AdMobAdapter::class.java) extras.putAll(bundle)
        }

        fun build() = AdRequest(extras)
    }
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        val BANNER = AdSize(320, 50)
        val LEADERBOARD = AdSize(728, 90)
        val MEDIUM_RECTANGLE = AdSize(300, 250)

        /**
         * The height is fixed at 50 or 90 here, while Google Mobile Ads derives it from the
         * device.
         */
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) =
            AdSize(width, if (width < 728) 50 else 90)

        fun getInlineAdaptiveBannerAdSize(width: Int, maxHeight: Int) = AdSize(width, maxHeight)
    }
}

/** precisionType 3 = precise; valueMicros = revenue of one impression in micro units. */
class AdValue(val precisionType: Int, val valueMicros: Long)

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

class ResponseInfo(val responseId: String?)

open class FullScreenContentCallback {
    open fun onAdShowedFullScreenContent() {}
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(error: AdError) {}
}
