/*
 * Loads a Yandex native ad and renders it as a banner view. onRequestMainThread builds a request
 * from the global targeting options and starts a NativeAdLoader. onAdLoaded posts the binding to
 * the main handler, where bindNativeAd either rejects the ad for needing more height than the
 * banner size or stores the rendered view that getView returns. disposeAd only drops the
 * references to the binder, loader and view.
 */
package com.velvovik.adapters.yandex

import android.content.Context
import android.view.View
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.android.CAS
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.nativeads.NativeAd
import com.yandex.mobile.ads.nativeads.NativeAdEventListener
import com.yandex.mobile.ads.nativeads.NativeAdLoadListener
import com.yandex.mobile.ads.nativeads.NativeAdLoader
import com.yandex.mobile.ads.nativeads.NativeAdRequestConfiguration

class YandexNativeBannerAgent(
    placement: String
) : MediationBannerAgent(placement), NativeAdLoadListener, NativeAdEventListener {

    /**
     * Set only after a successful render, together with view.
     */
    private var nativeAdBinder: NativeAdBinder? = null
    /**
     * Held so that the loader stays referenced while a load is in flight.
     */
    private var nativeAdLoader: NativeAdLoader? = null
    private var view: View? = null

    init {
        waitForPayments = true
    }

    override fun getView(): View? = view

    override fun disposeAd() {
        super.disposeAd()
        nativeAdBinder = null
        nativeAdLoader = null
        view = null
    }

    override fun onRequestMainThread() {
        val requestConfiguration = NativeAdRequestConfiguration.Builder(placementId)
            .setShouldLoadImagesAutomatically(true)

        val targeting = CAS.targetingOptions
        // Age is sent only when positive, so 0 means no age.
        if (targeting.age > 0) {
            requestConfiguration.setAge(targeting.age.toString())
        }
        // Gender 1 maps to male and 2 to female; any other value sends no gender.
        if (targeting.gender == 1) {
            requestConfiguration.setGender("male")
        } else if (targeting.gender == 2) {
            requestConfiguration.setGender("female")
        }
        val location = targeting.getLocation()
        if (location != null) {
            requestConfiguration.setLocation(location)
        }

        val nativeLoader = NativeAdLoader(context)
        nativeLoader.setNativeAdLoadListener(this)
        nativeLoader.loadAd(requestConfiguration.build())
        nativeAdLoader = nativeLoader
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun onAdLoaded(ad: NativeAd) {
        ad.setNativeAdEventListener(this)
        // Context is read now, before the posted block runs, and is passed in explicitly.
        val context = this.context
        CASHandler.main(10) {
            bindNativeAd(ad, context, this)
        }
    }

    override fun onAdFailedToLoad(error: AdRequestError) {
        YandexAdHelper.reportFailure(this, error)
    }

    override fun onLeftApplication() {}

    override fun onReturnedToApplication() {}

    override fun onImpression(data: ImpressionData?) {
        YandexAdHelper.reportImpression(this, data)
    }

    private fun bindNativeAd(ad: NativeAd, context: Context, agent: YandexNativeBannerAgent) {
        val binder = NativeAdBinder(ad, context)
        // The ad's required media height is compared with the banner height: for example, a
        // required 120 against a height of 50 fails the load, while 40 against 50 renders.
        if (binder.mediaContentHeightRequired > agent.size.height) {
            agent.onAdFailedToLoad("An ad has been loaded that does not meet the requirements for display", 0, 10000)
        } else {
            agent.view = binder.loadAdToView(agent, agent.size)
            // The binder is kept only when rendering produced a view; otherwise view stays null.
            if (agent.getView() != null) {
                agent.nativeAdBinder = binder
            }
        }
    }
}
