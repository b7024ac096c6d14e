// Stand-in for Google Mobile Ads (app open ad): load fills a non-empty unit (GmsStub.unfilled applies);
// show posts shown then dismissed, once per ad.
package com.google.android.gms.ads.appopen

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.loadError
import com.google.android.gms.ads.mainPost

class AppOpenAd private constructor() {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    private var shown = false

    fun setImmersiveMode(immersive: Boolean) {}

    /**
     * Nothing is displayed: shown and dismissed are posted back to back, whereas the real ad stays
     * until the user closes it.
     */
    fun show(activity: Activity) {
        val callback = fullScreenContentCallback
        mainPost {
            if (shown) {
                callback?.onAdFailedToShowFullScreenContent(AdError(1, "The ad has already been shown"))
            } else {
                shown = true
                callback?.onAdShowedFullScreenContent()
                callback?.onAdDismissedFullScreenContent()
            }
        }
    }

    abstract class AppOpenAdLoadCallback {
        abstract fun onAdLoaded(ad: AppOpenAd)
        abstract fun onAdFailedToLoad(error: LoadAdError)
    }

    companion object {
        fun load(context: Context, adUnitId: String, request: AdRequest, callback: AppOpenAdLoadCallback) {
            mainPost {
                val error = loadError(adUnitId)
                if (error != null) callback.onAdFailedToLoad(error) else callback.onAdLoaded(AppOpenAd())
            }
        }
    }
}
