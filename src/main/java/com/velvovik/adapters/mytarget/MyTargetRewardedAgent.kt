/*
 * Loads a myTarget rewarded ad from the bidding unit's markup and relays its events. A load
 * reports onAdLoaded, no ad reports code 3, and a display reports onAdShown and then sends the
 * unit's pending notice. A reward reports onAdCompleted and a dismiss reports onAdClosed.
 * isAdCached also requires a held ad, and disposeAd destroys and clears it.
 */
package com.velvovik.adapters.mytarget

import android.app.Activity
import com.velvovik.mediation.MediationAgent
import com.my.target.ads.RewardedAd

/** Rewarded ad of a won bid; its show sends the pending billing notice. */
internal class MyTargetRewardedAgent(private val slotId: Int, private val unit: MyTargetBiddingUnit) :
    MediationAgent(slotId.toString()), RewardedAd.RewardedAdListener {

    private var ad: RewardedAd? = null

    override fun requestAd() {
        val ad = RewardedAd(slotId)
        ad.listener = this
        // The ad is kept before loading so that showAd and isAdCached can see it.
        this.ad = ad
        ad.loadFromBid(unit.adMarkup.orEmpty())
    }

    override fun isAdCached(): Boolean {
        // After disposeAd, this is false even if the base class still counts the ad as cached.
        return super.isAdCached() && ad != null
    }

    override fun showAd(activity: Activity) {
        val ad = ad
        // With no ad held, show reports not-ready.
        if (ad != null) ad.show() else onAdNotReadyToShow()
    }

    override fun disposeAd() {
        super.disposeAd()
        ad?.destroy()
        ad = null
    }

    override fun onLoad(ad: RewardedAd) {
        onAdLoaded()
    }

    override fun onNoAd(reason: String, ad: RewardedAd) {
        onAdFailedToLoad(reason, 3)
    }

    override fun onDisplay(ad: RewardedAd) {
        onAdShown()
        // The notice goes to the unit only after the show has been reported.
        unit.sendPendingNotice()
    }

    override fun onReward(ad: RewardedAd) {
        // Any reward event marks the ad as completed.
        onAdCompleted()
    }

    override fun onClick(ad: RewardedAd) {
        onAdClicked()
    }

    override fun onDismiss(ad: RewardedAd) {
        onAdClosed()
    }
}
