/*
 * Loads and shows AdMob app open ads for one ad unit. loadAd builds a request through AdMobUtils
 * with no agent, keeps the loaded ad, and maps load errors to the library's codes. show takes the
 * kept ad, clears it, attaches full-screen callbacks and shows it. Each show therefore needs a new
 * load. The reported price is always 0 with accuracy 0.
 */
package com.velvovik.adapters.admob

import android.app.Activity
import android.content.Context
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.LoadAdCallback
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.velvovik.mediation.AppOpenAdAdapter

/**
 * One app open ad unit. A loaded ad is shown once; the handler given to onShown is this unit.
 */
internal class AdMobAppOpenAd(private val adUnitId: String) : AppOpenAdAdapter, AdStatusHandler {

    /**
     * Set by a successful load and cleared at the start of show; null means isAdAvailable is
     * false.
     */
    private var ad: AppOpenAd? = null

    override fun isAdAvailable(): Boolean {
        return ad != null
    }

    override fun loadAd(context: Context, waitForConsent: Boolean, callback: LoadAdCallback?) {
        val request = AdMobUtils.createRequestBuilder(null).build()
        AppOpenAd.load(context, adUnitId, request, object : AppOpenAd.AppOpenAdLoadCallback() {
            override fun onAdLoaded(ad: AppOpenAd) {
                // A later successful load replaces an ad that was never shown.
                this@AdMobAppOpenAd.ad = ad
                callback?.onAdLoaded()
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                callback?.onAdFailedToLoad(AdError(AdMobUtils.errorCode(error)))
            }
        })
    }

    override fun show(activity: Activity, callback: AdCallback?, immersiveMode: Boolean) {
        // Without a loaded ad, show returns at once and the callback receives no event.
        val ad = ad ?: return
        // The ad is cleared before it is shown, so it cannot be shown twice, even when showing
        // fails.
        this.ad = null
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                callback?.onShown(this@AdMobAppOpenAd)
            }

            override fun onAdDismissedFullScreenContent() {
                callback?.onClosed()
            }

            override fun onAdFailedToShowFullScreenContent(error: com.google.android.gms.ads.AdError) {
                // A show failure passes along AdMob's own message.
                callback?.onShowFailed(error.message)
            }
        }
        ad.setImmersiveMode(immersiveMode)
        ad.show(activity)
    }

    override fun getNetwork() = "AdMob"

    override fun getIdentifier() = adUnitId

    override fun getCpm() = 0.0

    override fun getPriceAccuracy() = 0
}
