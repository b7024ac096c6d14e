package com.velvovik.adapters.pangle

import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAd
import com.velvovik.sdk.nativead.NativeAdContent
import com.velvovik.sdk.nativead.NativeAdTemplate

/** Renders a Pangle native ad into the banner template; the agent hears its show and clicks. */
class PangleNativeRenderer(private val ad: PAGNativeAd, private val agent: PangleNativeAgent) : NativeAdContent() {
    override val headline: String get() = ad.title
    override val body: String get() = ad.description
    override val callToAction: String get() = ad.callToAction

    override fun registerView(view: NativeAdTemplate) {
        // The agent is the interaction listener, so shows and clicks reach it.
        ad.registerViewForInteraction(view, agent)
    }
}
