/*
 * Loads a myTarget native ad from bid markup and shows it as a banner. requestAd creates the ad
 * and loads it directly, without switching threads. onLoad renders the ad through
 * Content.loadAdToView with this agent and the banner size, and that view becomes the getView
 * result. Show events call the unit's sendPendingNotice, and no-ad results report code 3.
 * disposeAd destroys the view on the main thread and the ad at once.
 */
package com.velvovik.adapters.mytarget

import android.view.View
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.sdk.nativead.NativeAdContent
import com.velvovik.sdk.nativead.NativeAdTemplate
import com.my.target.nativeads.NativeAd

/** Native ad of a won bid shown as a banner; its first show sends the pending billing notice. */
internal class MyTargetNativeAgent(private val slotId: Int, private val unit: MyTargetBiddingUnit) :
    MediationBannerAgent(slotId.toString()), NativeAd.NativeAdListener {

    private var nativeAd: NativeAd? = null
    /**
     * Stays null until onLoad renders the ad; getView returns null before that.
     */
    private var adView: View? = null

    override fun getView(): View? {
        return adView
    }

    override fun requestAd() {
        val ad = NativeAd(slotId)
        ad.listener = this
        nativeAd = ad
        // Missing markup is passed as an empty string.
        ad.loadFromBid(unit.adMarkup.orEmpty())
    }

    override fun disposeAd() {
        super.disposeAd()
        // The view is destroyed through the main-thread path, while the ad is destroyed at once.
        destroyMainThread(adView)
        nativeAd?.destroy()
        nativeAd = null
        adView = null
    }

    override fun onLoad(ad: NativeAd) {
        // The rendered view replaces any earlier one. This callback does not itself call
        // onAdLoaded.
        adView = Content(ad).loadAdToView(this, size)
    }

    override fun onNoAd(reason: String, ad: NativeAd) {
        onAdFailedToLoad(reason, 3)
    }

    override fun onShow(ad: NativeAd) {
        unit.sendPendingNotice()
    }

    override fun onClick(ad: NativeAd) {
        onAdClicked()
    }

    /**
     * Maps the ad's title, description and CTA text to the template and registers the template
     * view with the ad.
     */
    private class Content(private val ad: NativeAd) : NativeAdContent() {
        override val headline get() = ad.title
        override val body get() = ad.description
        override val callToAction get() = ad.ctaText

        override fun registerView(view: NativeAdTemplate) {
            ad.registerView(view)
        }
    }
}
