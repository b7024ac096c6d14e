/*
 * Loads a Vungle native ad for one placement, with optional markup, and wraps it in a
 * VungleNativeAdView whose view becomes the banner that getView returns. A successful load binds
 * the ad through CASHandler.main, not inside the callback. Load and play errors go to
 * VungleErrorReporter. disposeAd destroys the wrapper through destroyMainThread and clears both
 * view fields.
 */
package com.velvovik.adapters.vungle

import android.view.View
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.sdk.base.CASHandler
import com.vungle.warren.AdConfig
import com.vungle.warren.NativeAd
import com.vungle.warren.NativeAdListener
import com.vungle.warren.error.VungleException

internal class VungleNativeBannerAgent(placement: String, private val markup: String?) :
    MediationBannerAgent(placement), NativeAdListener {

    private var adView: View? = null
    private var nativeAdView: VungleNativeAdView? = null

    override fun getView(): View? {
        return adView
    }

    private fun bindNativeAd(nativeAd: NativeAd) {
        val adViewWrapper = VungleNativeAdView(nativeAd)
        // When loadAdToView gives no view, the wrapper is not kept, so disposeAd only destroys
        // wrappers that produced a view.
        adView = adViewWrapper.loadAdToView(this, size)
        if (getView() != null) {
            nativeAdView = adViewWrapper
        }
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is VungleNativeAdView) {
            target.destroy()
        }
    }

    override fun disposeAd() {
        super.disposeAd()
        // Only the wrapper is destroyed; adView is simply dropped.
        destroyMainThread(nativeAdView)
        nativeAdView = null
        adView = null
    }

    override fun creativeId(id: String?) {
        creativeIdentifier = id
    }

    override fun onNativeAdLoaded(nativeAd: NativeAd?) {
        if (nativeAd == null) {
            // A null ad is treated as no fill, with code 3.
            onAdFailedToLoad(3)
        } else {
            CASHandler.main(10) { bindNativeAd(nativeAd) }
        }
    }

    override fun onAdImpression(id: String?) {
        onAdShown()
    }

    override fun onAdClick(id: String?) {
        onAdClicked()
    }

    override fun onAdLeftApplication(id: String?) {}

    override fun onAdLoadError(id: String?, ex: VungleException?) {
        VungleErrorReporter.report(this, ex)
    }

    override fun onAdPlayError(id: String?, ex: VungleException?) {
        VungleErrorReporter.report(this, ex)
    }

    override fun requestAd() {
        NativeAd(context, placementId).loadAd(AdConfig(), markup, this)
    }
}
