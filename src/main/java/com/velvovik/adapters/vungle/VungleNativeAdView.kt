package com.velvovik.adapters.vungle

import com.velvovik.sdk.nativead.NativeAdContent
import com.velvovik.sdk.nativead.NativeAdTemplate
import com.vungle.warren.NativeAd

/** Renders a Vungle native ad into the banner template; the SDK tracks impressions and clicks. */
class VungleNativeAdView(private val nativeAd: NativeAd) : NativeAdContent() {
    override val headline: String get() = nativeAd.title
    override val body: String get() = nativeAd.body
    override val callToAction: String get() = nativeAd.callToAction

    override fun registerView(view: NativeAdTemplate) {
        // Ties the template view to the native ad.
        nativeAd.registerViewForInteraction(view)
    }

    /**
     * Releases the native ad. The view must not be used after this.
     */
    fun destroy() {
        nativeAd.destroy()
    }
}
