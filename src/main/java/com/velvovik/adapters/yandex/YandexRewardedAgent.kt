/*
 * Wraps a Yandex RewardedAd as a mediation agent in the same way as the interstitial agent. The ad
 * is created and loaded on the main thread, shown only once it has loaded, and destroyed through
 * the main-thread path on dispose or load failure. The extra reward callback reports completion to
 * the base agent.
 */
package com.velvovik.adapters.yandex

import android.app.Activity
import com.velvovik.mediation.MediationAgent
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.rewarded.Reward
import com.yandex.mobile.ads.rewarded.RewardedAd
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener

class YandexRewardedAgent(
    placement: String
) : MediationAgent(placement), RewardedAdEventListener {

    private var rewardedAd: RewardedAd? = null

    init {
        waitForPayments = true
        setShowWithoutNetwork(false)
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(rewardedAd)
        rewardedAd = null
    }

    override fun isAdCached(): Boolean {
        // True only while the base agrees and an ad object exists; dispose and load failure both
        // set it to null.
        return super.isAdCached() && rewardedAd != null
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        if (target is RewardedAd) {
            target.destroy()
        }
    }

    override fun onRequestMainThread() {
        val ad = RewardedAd(findActivity())
        ad.setAdUnitId(placementId)
        ad.setRewardedAdEventListener(this)
        ad.loadAd(YandexAdHelper.createAdRequest(this))
        rewardedAd = ad
    }

    override fun requestAd() {
        requestMainThread()
    }

    override fun showAd(activity: Activity) {
        val ad = rewardedAd
        if (ad != null && ad.isLoaded) {
            ad.show()
        } else {
            onAdNotReadyToShow()
        }
    }

    /**
     * Completion is reported from the reward callback, separately from onAdDismissed, which
     * reports the close.
     */
    override fun onRewarded(reward: Reward) {
        onAdCompleted()
    }

    override fun onAdDismissed() {
        onAdClosed()
    }

    override fun onAdFailedToLoad(error: AdRequestError) {
        // Destroys the failed ad before reporting, so isAdCached turns false and the next request
        // starts with a new RewardedAd.
        destroyMainThread(rewardedAd)
        rewardedAd = null
        YandexAdHelper.reportFailure(this, error)
    }

    override fun onLeftApplication() {}

    override fun onReturnedToApplication() {}

    override fun onImpression(data: ImpressionData?) {
        YandexAdHelper.reportImpression(this, data)
    }

}
