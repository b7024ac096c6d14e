/*
 * Loads a myTarget interstitial from the bidding unit's markup and relays its events. A load
 * reports onAdLoaded, no ad reports code 3, a display reports onAdShown and then calls
 * sendPendingNotice, and a dismiss reports onAdClosed. The held ad decides both isAdCached and
 * showAd, and disposeAd destroys it and clears it.
 */
package com.velvovik.adapters.mytarget

import android.app.Activity
import com.velvovik.mediation.MediationAgent
import com.my.target.ads.InterstitialAd

/** Interstitial of a won bid; its show sends the pending billing notice. */
internal class MyTargetInterstitialAgent(private val slotId: Int, private val unit: MyTargetBiddingUnit) :
    MediationAgent(slotId.toString()), InterstitialAd.InterstitialAdListener {

    private var ad: InterstitialAd? = null

    override fun requestAd() {
        val ad = InterstitialAd(slotId)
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
        // With no ad held, show reports not-ready instead of throwing.
        if (ad != null) ad.show() else onAdNotReadyToShow()
    }

    override fun disposeAd() {
        super.disposeAd()
        ad?.destroy()
        ad = null
    }

    override fun onLoad(ad: InterstitialAd) {
        onAdLoaded()
    }

    override fun onNoAd(reason: String, ad: InterstitialAd) {
        onAdFailedToLoad(reason, 3)
    }

    override fun onDisplay(ad: InterstitialAd) {
        onAdShown()
        // The notice goes to the unit only after the show has been reported.
        unit.sendPendingNotice()
    }

    override fun onClick(ad: InterstitialAd) {
        onAdClicked()
    }

    override fun onDismiss(ad: InterstitialAd) {
        onAdClosed()
    }
}
