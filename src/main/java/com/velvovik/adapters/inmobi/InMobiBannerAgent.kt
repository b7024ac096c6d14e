/*
 * Loads an InMobi native ad from a bid response and renders it as the banner view. requestAd moves
 * the request to the main thread, where the shared native listener loads the placement. The
 * arriving native ad is kept and drawn into a view at the agent's size. Disposal unhooks the
 * listener and destroys the native ad on the main thread.
 */
package com.velvovik.adapters.inmobi

import android.view.View
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.sdk.nativead.NativeAdContent

internal class InMobiBannerAgent(private val placement: Long, private val bidResponse: String) :
    MediationBannerAgent(placement.toString()) {

    private var adView: View? = null
    private var nativeAd: InMobiNativeContent? = null
    private val nativeListener = InMobiNativeListener(this)

    init {
        waitForPayments = true
    }

    override fun getView(): View? {
        return adView
    }

    override fun disposeAd() {
        super.disposeAd()
        nativeListener.setAgent(null)
        destroyMainThread(nativeAd)
        nativeAd = null
        adView = null
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is InMobiNativeContent) {
            target.destroy()
        }
    }

    /**
     * Runs on the main thread, reached from requestAd through requestMainThread.
     */
    override fun onRequestMainThread() {
        nativeListener.load(placement, bidResponse)
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun onNativeAdLoaded(nativeAd: NativeAdContent) {
        // The cast throws if a NativeAdContent of another type arrives.
        nativeAd as InMobiNativeContent
        // Kept even when it produced no view, so disposal destroys it.
        this.nativeAd = nativeAd
        adView = nativeAd.loadAdToView(this, size)
    }
}
