/*
 * Loads and holds one AdColony banner view for a zone, optionally seeded with bid markup.
 * requestAd asks the SDK for a view whose size comes from sizeId. The inner listener filters
 * callbacks by zone before it reports loaded, failed or clicked to the base agent. The view stays
 * in view until disposeAd passes it to destroyMainThread, whose override calls the SDK destroy.
 */
package com.velvovik.adapters.adcolony

import android.annotation.SuppressLint
import android.view.View

import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAdOptions
import com.adcolony.sdk.AdColonyAdSize
import com.adcolony.sdk.AdColonyAdView
import com.adcolony.sdk.AdColonyAdViewListener
import com.adcolony.sdk.AdColonyZone
import com.velvovik.mediation.MediationBannerAgent

@SuppressLint("VisibleForTests")
class AdColonyBannerAgent(
    zone: String,
    private val markup: String?
) : MediationBannerAgent(zone) {

    private var view: AdColonyAdView? = null
    override fun getView() = view

    private inner class BannerListener : AdColonyAdViewListener() {
        override fun onRequestFilled(ad: AdColonyAdView?) {
            when {
                ad == null -> onAdFailedToLoad("Loaded Null ad view", 0)

                // Callbacks whose zone differs from placementId are dropped without reporting
                // anything.
                placementId != ad.zoneId -> return
                else -> {
                    // If the view stays hidden after being set visible, it is destroyed and
                    // reported as a failure instead of being kept.
                    ad.visibility = View.VISIBLE
                    if (ad.visibility != View.VISIBLE) {
                        destroyMainThread(ad)
                        onAdFailedToLoad("Ad blocked by OS", 0, 360000)
                    } else {
                        view = ad
                        onAdLoaded()
                    }
                }
            }
        }

        override fun onClicked(ad: AdColonyAdView) {
            onAdClicked()
        }

        override fun onRequestNotFilled(zone: AdColonyZone?) {
            if (placementId != zone?.zoneID) return

            // Zone type 1 is the banner format
            when {
                // A zone of any non-banner type fails with code 6; a valid banner zone that went
                // unfilled gets code 3, and an invalid one gets code 0.
                zone.zoneType != 1 ->
                    onAdFailedToLoad("Ad Zone have not Banner format", 6)

                zone.isValid -> onAdFailedToLoad(3)
                else -> onAdFailedToLoad("Ad Zone invalid", 0)
            }
        }
    }

    private val listener = BannerListener()

    private val isSdkVersionEmpty: Boolean
        get() = AdColony.getSDKVersion().isEmpty()

    /**
     * sizeId 1 gives a leaderboard, 2 a medium rectangle, and any other value, such as 0, a
     * standard banner.
     */
    private val adSize: AdColonyAdSize
        get() = when (sizeId) {
            1 -> AdColonyAdSize.LEADERBOARD
            2 -> AdColonyAdSize.MEDIUM_RECTANGLE
            else -> AdColonyAdSize.BANNER
        }

    override fun requestAd() {
        // An empty SDK version string counts as not initialized, and the failure is reported
        // without calling the SDK.
        if (isSdkVersionEmpty) {
            onAdFailedToLoad("Not initialized", 0, 5000)
            return
        }

        val adOptions = AdColonyAdOptions()
        if (markup != null) adOptions.setOption("adm", markup)
        AdColony.requestAdView(placementId, listener, adSize, adOptions)
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(view)
        view = null
    }

    /**
     * Only AdColony views are destroyed here; other targets just go through the base handling.
     */
    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is AdColonyAdView) target.destroy()
    }
}
