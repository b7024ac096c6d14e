// Stand-in for the Pangle SDK (banner ads): a plain View of the requested size; a click on it
// reaches the interaction listener.
package com.bytedance.sdk.openadsdk.api.banner

import android.view.View
import android.view.ViewGroup
import com.bytedance.sdk.openadsdk.api.PAGAd
import com.bytedance.sdk.openadsdk.api.PAGInteractionListener
import com.bytedance.sdk.openadsdk.api.PAGLoadListener
import com.bytedance.sdk.openadsdk.api.PAGSdk
import com.bytedance.sdk.openadsdk.api.pagLoad

class PAGBannerSize(val width: Int, val height: Int) {
    companion object {
        @JvmField val BANNER_W_320_H_50 = PAGBannerSize(320, 50)
        @JvmField val BANNER_W_728_H_90 = PAGBannerSize(728, 90)
        @JvmField val BANNER_W_300_H_250 = PAGBannerSize(300, 250)
    }
}

class PAGBannerRequest(val size: PAGBannerSize)

interface PAGBannerAdLoadListener : PAGLoadListener<PAGBannerAd>

interface PAGBannerAdInteractionListener : PAGInteractionListener {
    fun onAdClicked()
}

class PAGBannerAd(slot: String, size: PAGBannerSize) : PAGAd(slot) {
    /**
     * An empty View sized in dp here, unlike Pangle's banner view, which renders the ad creative.
     */
    val bannerView: View by lazy {
        View(PAGSdk.context).apply {
            val d = resources.displayMetrics.density
            layoutParams = ViewGroup.LayoutParams((size.width * d).toInt(), (size.height * d).toInt())
            setOnClickListener { (interaction as? PAGBannerAdInteractionListener)?.onAdClicked() }
        }
    }

    fun destroy() {
        interaction = null
    }

    companion object {
        @JvmStatic
        fun loadAd(slot: String, request: PAGBannerRequest, listener: PAGBannerAdLoadListener) =
            pagLoad(PAGBannerAd(slot, request.size), listener)
    }
}
