/*
 * Loads AppLovin banners through the SDK ad service and renders them into a lazily created
 * AppLovinAdView. requestAd asks for the next ad by zone id or, with no zone, by size. adReceived
 * builds the view on first use, renders the ad and reports the load, while failedToReceiveAd maps
 * the SDK error code through handleErrorCode. The view is kept across loads and destroyed on the
 * main thread only in disposeAd.
 */
package com.velvovik.adapters.applovin

import android.view.View
import com.applovin.adview.AppLovinAdView
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdSize
import com.applovin.sdk.AppLovinSdk
import com.velvovik.mediation.MediationBannerAgent

internal class AppLovinBannerAgent(
    zone: String,
    private val sdk: AppLovinSdk
) : MediationBannerAgent(zone), AppLovinAdClickListener, AppLovinAdLoadListener {

    private var adView: AppLovinAdView? = null

    /**
     * Only sizeId 0 and 1 are supported. Any other id throws: adReceived turns that into a load
     * failure, but requestAd lets it propagate.
     */
    private val adSize: AppLovinAdSize
        get() = when (sizeId) {
            0 -> AppLovinAdSize.BANNER
            1 -> AppLovinAdSize.LEADER
            else -> throw Exception("Wrong size")
        }

    override fun adClicked(ad: AppLovinAd) {
        onAdClicked()
    }

    override fun adReceived(ad: AppLovinAd?) {
        // A null ad is reported as a failure with code 0 instead of being rendered.
        if (ad == null) return onAdFailedToLoad("Ad lost view", 0)
        try {
            var adView = getView()
            if (adView == null) {
                adView = AppLovinAdView(sdk, adSize, context)
                adView.setAdClickListener(this)
                adView.layoutParams = createLayoutParams()
                this.adView = adView
                adView.visibility = View.VISIBLE
                // The view is already stored in adView at this point, so a later adReceived reuses
                // it and skips this visibility check.
                if (adView.visibility != View.VISIBLE) return onAdFailedToLoad("Ad blocked by OS", 0, 360000)
            }
            // The creative id is set before onAdLoaded so it is present when the load is reported.
            creativeIdentifier = ad.adIdNumber.toString()
            adView.renderAd(ad)
            onAdLoaded()
        } catch (e: Throwable) {
            onAdFailedToLoad(e.toString(), 0)
        }
    }

    override fun getView(): AppLovinAdView? {
        return adView
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(getView())
        adView = null
    }

    override fun failedToReceiveAd(errorCode: Int) {
        handleErrorCode(errorCode)
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is AppLovinAdView) target.destroy()
    }

    override fun pause() {
        getView()?.pause()
        super.pause()
    }

    override fun requestAd() {
        if (placementId.isEmpty()) {
            sdk.adService.loadNextAd(adSize, this)
        } else {
            sdk.adService.loadNextAdForZoneId(placementId, this)
        }
    }

    override fun resume() {
        super.resume()
        getView()?.resume()
    }
}
