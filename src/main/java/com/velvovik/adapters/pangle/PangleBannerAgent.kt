/*
 * Loads a Pangle banner in a size chosen from `sizeId` and keeps the loaded `PAGBannerAd` as the
 * agent's only state. The same object serves as the view source, as `pangleAd` and as the
 * `bidding` handle that the bidding unit reads after load. Load results arrive through the
 * listener callbacks. Disposal routes the ad through `destroyMainThread`, which reaches
 * `onDestroyMainThread`, where it is destroyed.
 */
package com.velvovik.adapters.pangle

import android.view.View
import com.bytedance.sdk.openadsdk.api.PAGClientBidding
import com.bytedance.sdk.openadsdk.api.PangleAd
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdInteractionListener
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdLoadListener
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerRequest
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize
import com.velvovik.mediation.MediationBannerAgent

class PangleBannerAgent(slotId: String) : MediationBannerAgent(slotId), PAGBannerAdLoadListener,
    PAGBannerAdInteractionListener, PangleBiddingAgent {

    /**
     * Null before a load succeeds and after disposal, so `getView`, `pangleAd` and `bidding` all
     * give null then.
     */
    private var bannerAd: PAGBannerAd? = null

    override val pangleAd: PangleAd?
        get() = bannerAd

    override val bidding: PAGClientBidding?
        get() = bannerAd

    override fun disposeAd() {
        super.disposeAd()
        // The ad is handed to the main-thread destroy path first, then the field is cleared so no
        // caller can use it again.
        destroyMainThread(bannerAd)
        bannerAd = null
    }

    override fun getView(): View? = bannerAd?.bannerView

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        (target as? PAGBannerAd)?.destroy()
    }

    override fun onError(code: Int, message: String?) {
        PangleErrorHandler.reportError(this, code, message)
    }

    override fun requestAd() {
        // `sizeId` 1 gives 728x90, 2 gives 300x250, and any other value, 0 included, gives 320x50.
        val size = when (sizeId) {
            1 -> PAGBannerSize.BANNER_W_728_H_90
            2 -> PAGBannerSize.BANNER_W_300_H_250
            else -> PAGBannerSize.BANNER_W_320_H_50 // Default
        }
        val request = PAGBannerRequest(size)
        PAGBannerAd.loadAd(placementId, request, this)
    }

    override fun onAdLoaded(ad: PAGBannerAd?) {
        if (ad == null) {
            onAdFailedToLoad("Loaded but instance is lost", 0)
        } else {
            // The interaction listener is set before the base `onAdLoaded` so that no callback
            // from the shown banner is missed.
            ad.setAdInteractionListener(this)
            creativeIdentifier = PangleErrorHandler.getCreativeId(ad)
            bannerAd = ad
            onAdLoaded()
        }
    }

    override fun onAdDismissed() {
        // Nothing
    }

    override fun onAdShowed() {
        // Nothing
    }
}
