/*
 * Loads a single AppLovin interstitial through the ad service and shows it on demand. requestAd
 * fetches by zone id or, with none, by interstitial size. adReceived stores the ad and reports the
 * load. showAd wraps the ad in a new AppLovinInterstitialAd bound to the given activity, with this
 * agent as click and display listener, so shown, clicked and hidden events flow back to the
 * mediation callbacks.
 */
package com.velvovik.adapters.applovin

import android.app.Activity
import com.applovin.adview.AppLovinInterstitialAd
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdSize
import com.applovin.sdk.AppLovinSdk
import com.velvovik.mediation.MediationAgent

internal class AppLovinInterstitialAgent(
    zone: String,
    private val sdk: AppLovinSdk
) : MediationAgent(zone), AppLovinAdLoadListener, AppLovinAdDisplayListener,
    AppLovinAdClickListener {

    private var ad: AppLovinAd? = null

    override fun adClicked(ad: AppLovinAd) {
        onAdClicked()
    }

    override fun adDisplayed(ad: AppLovinAd) {
        onAdShown()
    }

    override fun adHidden(ad: AppLovinAd) {
        onAdClosed()
    }

    override fun adReceived(ad: AppLovinAd?) {
        // A null ad still triggers onAdLoaded, but isAdCached then returns false and showAd falls
        // back to onAdNotReadyToShow.
        this.ad = ad
        creativeIdentifier = ad?.adIdNumber?.toString()
        onAdLoaded()
    }

    override fun disposeAd() {
        super.disposeAd()
        ad = null
    }

    override fun failedToReceiveAd(errorCode: Int) {
        handleErrorCode(errorCode)
    }

    override fun isAdCached(): Boolean {
        // The base state and a stored ad are both required.
        return super.isAdCached() && ad != null
    }

    override fun requestAd() {
        if (placementId.isEmpty()) {
            sdk.adService.loadNextAd(AppLovinAdSize.INTERSTITIAL, this)
        } else {
            sdk.adService.loadNextAdForZoneId(placementId, this)
        }
    }

    override fun showAd(activity: Activity) {
        val ad = ad
        if (ad != null) {
            val adView = AppLovinInterstitialAd.create(sdk, activity)
            adView.setAdClickListener(this)
            adView.setAdDisplayListener(this)
            adView.showAndRender(ad)
        } else {
            onAdNotReadyToShow()
        }
    }
}
