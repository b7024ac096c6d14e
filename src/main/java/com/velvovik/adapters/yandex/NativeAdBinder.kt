package com.velvovik.adapters.yandex

import android.content.Context
import com.velvovik.sdk.nativead.NativeAdContent
import com.velvovik.sdk.nativead.NativeAdTemplate
import com.yandex.mobile.ads.nativeads.NativeAd

/** Binds a Yandex native ad to the banner template; the SDK tracks impressions and clicks on it. */
class NativeAdBinder(private val ad: NativeAd, context: Context) : NativeAdContent() {
    /** The template shows no media view, so it needs no height for media. */
    val mediaContentHeightRequired = 0

    /**
     * Each getter reads from the ad when accessed; nothing is copied up front.
     */
    override val headline: String get() = ad.title
    override val body: String get() = ad.body
    override val callToAction: String get() = ad.callToAction

    override fun registerView(view: NativeAdTemplate) {
        ad.bindNativeAd(view)
    }
}
