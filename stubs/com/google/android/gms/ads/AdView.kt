// Stand-in for Google Mobile Ads (version, banner view): a plain View of the ad size; load results are posted to main.
// Test hook: GmsStub.unfilled += "unit" leaves that ad unit unfilled (LoadAdError code 3); GmsStub.lastExtras keeps
// the extras of the last banner request.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View

object MobileAds {
    /**
     * This is a fixed string here, while Google Mobile Ads returns a VersionInfo.
     */
    fun getVersion() = "22.1.0"
}

object GmsStub {
    val unfilled = HashSet<String>()
    var lastExtras: android.os.Bundle? = null
    internal var count = 0
}

internal fun mainPost(r: () -> Unit) {
    Handler(Looper.getMainLooper()).post(r)
}

/** Code 1 invalid request (empty unit id), 3 no fill, else null (fills). */
internal fun loadError(unit: String): LoadAdError? = when {
    unit.isEmpty() -> LoadAdError(1, "Invalid request: empty ad unit id")
    unit in GmsStub.unfilled -> LoadAdError(3, "No fill")
    else -> null
}

open class BaseAdView(context: Context) : View(context) {
    private var unitId = ""
    private var paidListener: OnPaidEventListener? = null
    private var impression = false
    var adListener = AdListener()
    var responseInfo: ResponseInfo? = null
        private set

    init {
        setOnClickListener { adListener.onAdClicked() }
    }

    fun setAdSize(size: AdSize) {
        val density = resources.displayMetrics.density
        minimumWidth = (size.width * density).toInt()
        minimumHeight = (size.height * density).toInt()
    }

    fun setAdUnitId(id: String) {
        unitId = id
    }

    fun setOnPaidEventListener(listener: OnPaidEventListener) {
        paidListener = listener
    }

    fun loadAd(request: AdRequest) {
        GmsStub.lastExtras = request.extras
        mainPost {
            // An unset unit id fails with code 1 here, while Google Mobile Ads throws.
            val error = loadError(unitId)
            if (error != null) {
                adListener.onAdFailedToLoad(error)
            } else {
                responseInfo = ResponseInfo(unitId + "#" + ++GmsStub.count)
                impression = true
                adListener.onAdLoaded()
            }
        }
    }

    fun pause() {}

    /** The first resume after a load is the impression: its value (1000 micros) is reported. */
    fun resume() {
        if (impression) {
            impression = false
            mainPost { paidListener?.onPaidEvent(AdValue(3, 1000)) }
        }
    }
}

class AdView(context: Context) : BaseAdView(context) {
    fun destroy() {
        adListener = AdListener()
    }
}
