/*
 * Loads and shows one AdColony interstitial or rewarded ad for a zone, optionally from bid markup.
 * requestAd starts an SDK request, and its listener accepts a fill only for the matching zone. For
 * rewarded use it also checks the reward option, then stores the ad. Later callbacks report show,
 * click, close and expiry only for that stored ad. showAd registers this object as the reward
 * listener for rewarded ads so onReward can mark completion, and disposeAd destroys and clears the
 * stored ad.
 */
package com.velvovik.adapters.adcolony

import android.annotation.SuppressLint
import android.app.Activity

import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAdOptions
import com.adcolony.sdk.AdColonyInterstitial
import com.adcolony.sdk.AdColonyInterstitialListener
import com.adcolony.sdk.AdColonyReward
import com.adcolony.sdk.AdColonyRewardListener
import com.adcolony.sdk.AdColonyZone
import com.cleversolutions.ads.AdError
import com.velvovik.mediation.MediationAgent

@SuppressLint("VisibleForTests")
class AdColonyInterstitialAgent(
    zone: String,
    val isRewarded: Boolean,
    private val markup: String?
) : MediationAgent(zone), AdColonyRewardListener {
    /**
     * Null until onRequestFilled accepts an ad and again after disposeAd; isAdCached depends on
     * this.
     */
    var interstitial: AdColonyInterstitial? = null

    private inner class InterstitialListener : AdColonyInterstitialListener() {
        override fun onOpened(ad: AdColonyInterstitial?) {
            if (interstitial == ad) onAdShown()
        }

        override fun onExpiring(ad: AdColonyInterstitial?) {
            if (interstitial == ad) {
                // An expiring stored ad is reported as a load failure with CODE_NOT_READY.
                onAdFailedToLoad("Content expiring", AdError.CODE_NOT_READY, 0)
            }
        }

        override fun onClicked(ad: AdColonyInterstitial?) {
            if (interstitial == ad) {
                onAdClicked()
            }
        }

        override fun onLeftApplication(ad: AdColonyInterstitial?) {}
        override fun onClosed(ad: AdColonyInterstitial?) {
            if (interstitial == ad) onAdClosed()
        }

        override fun onRequestFilled(ad: AdColonyInterstitial?) {
            if (placementId != ad?.zoneID) return

            // A rewarded agent rejects a zone that the SDK reports has no reward option; a zone
            // the SDK does not return (null) is accepted.
            if (isRewarded) {
                val zone = AdColony.getZone(placementId)
                if (zone != null && !zone.isRewarded) {
                    onAdFailedToLoad("Zone used for rewarded video have no reward option", 6)
                    return
                }
            }
            interstitial = ad
            onAdLoaded()
        }

        override fun onRequestNotFilled(acZone: AdColonyZone?) {
            if (placementId != acZone?.zoneID) return

            // Zone type 1 is the banner format
            when {
                // A banner-format zone fails with code 6; a valid zone that went unfilled gets 3,
                // and an invalid one gets 0.
                acZone.zoneType == 1 -> {
                    onAdFailedToLoad("Ad Zone have invalid format", 6)
                }

                acZone.isValid -> onAdFailedToLoad(3)
                else -> onAdFailedToLoad("Ad Zone invalid", 0)
            }
        }
    }

    private val listener = InterstitialListener()

    private val isSdkVersionEmpty: Boolean
        get() = AdColony.getSDKVersion().isEmpty()

    init {
        isShowWithoutNetwork = false
    }

    override fun isAdCached(): Boolean {
        return super.isAdCached() && interstitial != null
    }

    override fun requestAd() {
        if (isSdkVersionEmpty) {
            onAdFailedToLoad("Not initialized", 0, 5000)
            return
        }

        val adOptions = AdColonyAdOptions()
        if (markup != null) adOptions.setOption("adm", markup)
        AdColony.requestInterstitial(placementId, listener, adOptions)
    }

    override fun showAd(activity: Activity) {
        val ad = interstitial
        // A missing or expired ad is reported as not ready without calling the SDK.
        if (ad == null || ad.isExpired) {
            onAdNotReadyToShow()
            return
        }

        if (isRewarded) {
            AdColony.setRewardListener(this)
        }

        // A false return from show becomes a show failure; a successful show is reported later by
        // onOpened.
        if (!ad.show()) {
            showFailed("Look at AdColony console for details")
        }
    }

    override fun disposeAd() {
        super.disposeAd()
        interstitial?.destroy()
        interstitial = null
    }

    /**
     * showAd registers this object only for rewarded ads; the reward details are not read.
     */
    override fun onReward(reward: AdColonyReward) {
        onAdCompleted()
    }
}
