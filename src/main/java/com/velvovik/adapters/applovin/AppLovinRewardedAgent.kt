/*
 * Wraps an AppLovin incentivized interstitial for rewarded ads. requestAd creates a new
 * incentivized instance for each request, bound to the zone when a zone id is set, and preloads it
 * with this agent as load listener. showAd shows it only after the SDK reports it ready, passing
 * this agent as reward, display and click listener. A verified reward becomes onAdCompleted;
 * quota, rejection and validation-failure callbacks do nothing.
 */
package com.velvovik.adapters.applovin

import android.app.Activity
import com.applovin.adview.AppLovinIncentivizedInterstitial
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdRewardListener
import com.applovin.sdk.AppLovinSdk
import com.velvovik.mediation.MediationAgent

internal class AppLovinRewardedAgent(
    zone: String,
    private val sdk: AppLovinSdk
) : MediationAgent(zone), AppLovinAdLoadListener, AppLovinAdDisplayListener,
    AppLovinAdClickListener, AppLovinAdRewardListener {

    private var incentivizedAd: AppLovinIncentivizedInterstitial? = null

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
        // The AppLovinAd itself is not kept; the incentivized instance created in requestAd holds
        // the loaded ad.
        creativeIdentifier = ad?.adIdNumber?.toString()
        onAdLoaded()
    }

    override fun disposeAd() {
        super.disposeAd()
        incentivizedAd = null
    }

    override fun failedToReceiveAd(errorCode: Int) {
        handleErrorCode(errorCode)
    }

    override fun isAdCached(): Boolean {
        // A non-null instance counts even before its preload finishes; readiness is checked again
        // in showAd through isAdReadyToDisplay.
        return super.isAdCached() && incentivizedAd != null
    }

    override fun requestAd() {
        // Each request replaces any previous instance, so a stale preload is no longer reachable
        // from this agent.
        incentivizedAd = if (placementId.isEmpty()) {
            AppLovinIncentivizedInterstitial.create(sdk)
        } else {
            AppLovinIncentivizedInterstitial.create(placementId, sdk)
        }
        incentivizedAd?.preload(this)
    }

    override fun showAd(activity: Activity) {
        val incentivizedAd = incentivizedAd
        if (incentivizedAd != null && incentivizedAd.isAdReadyToDisplay) {
            // The null argument is the video playback listener, which this agent does not observe.
            incentivizedAd.show(activity, this, null, this, this)
        } else {
            onAdNotReadyToShow()
        }
    }

    /**
     * The over-quota, rejected and failed-validation outcomes never call onAdCompleted, so only
     * userRewardVerified counts as a completed view.
     */
    override fun userOverQuota(ad: AppLovinAd, response: MutableMap<String, String>) {}

    override fun userRewardRejected(ad: AppLovinAd, response: MutableMap<String, String>) {}

    override fun userRewardVerified(ad: AppLovinAd, response: MutableMap<String, String>) {
        onAdCompleted()
    }

    override fun validationRequestFailed(ad: AppLovinAd, errorCode: Int) {}
}
