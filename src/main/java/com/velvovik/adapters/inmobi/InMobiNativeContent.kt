/*
 * Exposes a loaded InMobi native ad's title, description and call-to-action text to the banner
 * template and registers the template view with the ad. The ad is released only when its holder
 * calls destroy.
 */
package com.velvovik.adapters.inmobi

import com.inmobi.ads.InMobiNative
import com.velvovik.sdk.nativead.NativeAdContent
import com.velvovik.sdk.nativead.NativeAdTemplate

internal class InMobiNativeContent(private val ad: InMobiNative) : NativeAdContent() {
    override val headline get() = ad.adTitle
    override val body get() = ad.adDescription
    override val callToAction get() = ad.adCtaText

    override fun registerView(view: NativeAdTemplate) {
        ad.registerView(view)
    }

    fun destroy() {
        ad.destroy()
    }
}
