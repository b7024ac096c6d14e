// Stand-in for the Pangle SDK (native ads, inferred): the assets name the slot;
// registerViewForInteraction reports showed on attach and clicks on the view.
package com.bytedance.sdk.openadsdk.api.nativeAd

import android.view.View
import com.bytedance.sdk.openadsdk.api.PAGAd
import com.bytedance.sdk.openadsdk.api.PAGInteractionListener
import com.bytedance.sdk.openadsdk.api.PAGLoadListener
import com.bytedance.sdk.openadsdk.api.pagLoad

class PAGNativeRequest

interface PAGNativeAdLoadListener : PAGLoadListener<PAGNativeAd>

interface PAGNativeAdInteractionListener : PAGInteractionListener {
    fun onAdClicked()
}

class PAGNativeAd(slot: String) : PAGAd(slot) {
    /**
     * These are fixed texts built from the slot, whereas Pangle's native assets come from the ad
     * creative.
     */
    val title = "Ad $slot"
    val description = "Pangle native ad"
    val callToAction = "Open"

    fun registerViewForInteraction(view: View, listener: PAGNativeAdInteractionListener) {
        setAdInteractionListener(listener)
        view.setOnClickListener { listener.onAdClicked() }
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = listener.onAdShowed()
            override fun onViewDetachedFromWindow(v: View) {}
        })
    }

    companion object {
        @JvmStatic
        fun loadAd(slot: String, request: PAGNativeRequest, listener: PAGNativeAdLoadListener) =
            pagLoad(PAGNativeAd(slot), listener)
    }
}
