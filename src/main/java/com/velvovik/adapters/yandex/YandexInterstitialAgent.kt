/*
 * Wraps a Yandex InterstitialAd as a mediation agent. The ad is created and loaded on the main
 * thread, kept in interstitialAd, shown only once it has loaded, and destroyed through the
 * main-thread destroy path on dispose or load failure. Yandex callbacks map onto the base agent's
 * close, failure and impression reports.
 */
package com.velvovik.adapters.yandex

import android.app.Activity
import com.velvovik.mediation.MediationAgent
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener

class YandexInterstitialAgent(
    placement: String
) : MediationAgent(placement), InterstitialAdEventListener {

    private var interstitialAd: InterstitialAd? = null

    init {
        // Both settings are made at construction, so the flag and the disabled offline showing
        // hold for every load.
        waitForPayments = true
        setShowWithoutNetwork(false)
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(interstitialAd)
        interstitialAd = null
    }

    override fun isAdCached(): Boolean {
        // Reports cached only while the base agrees and an ad object still exists; load failure
        // and dispose both clear it.
        return super.isAdCached() && interstitialAd != null
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        // Other target types get only the base handling.
        if (target is InterstitialAd) {
            target.destroy()
        }
    }

    override fun onRequestMainThread() {
        val ad = InterstitialAd(findActivity())
        ad.setAdUnitId(placementId)
        ad.setInterstitialAdEventListener(this)
        ad.loadAd(YandexAdHelper.createAdRequest(this))
        interstitialAd = ad
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun showAd(activity: Activity) {
        val ad = interstitialAd
        // An ad that exists but has not finished loading is reported as not ready instead of being
        // shown.
        if (ad != null && ad.isLoaded) {
            ad.show()
        } else {
            onAdNotReadyToShow()
        }
    }

    override fun onAdDismissed() {
        onAdClosed()
    }

    override fun onAdFailedToLoad(error: AdRequestError) {
        destroyMainThread(interstitialAd)
        interstitialAd = null
        YandexAdHelper.reportFailure(this, error)
    }

    override fun onLeftApplication() {}

    override fun onReturnedToApplication() {}

    override fun onImpression(data: ImpressionData?) {
        YandexAdHelper.reportImpression(this, data)
    }

}
