/*
 * Loads a Unity Ads banner view for one placement and exposes it through getView, turning
 * BannerView.IListener callbacks into MediationBannerAgent events. The view is built in
 * onRequestMainThread, which requestAd reaches through requestMainThread. On load failure and on
 * disposal, the view is passed to destroyMainThread, whose override calls BannerView.destroy, and
 * then the field is cleared.
 */
package com.velvovik.adapters.unity

import com.velvovik.mediation.MediationBannerAgent
import com.unity3d.services.banners.BannerErrorCode
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize

internal class UnityBannerAgent(placement: String) : MediationBannerAgent(placement),
    BannerView.IListener {

    private var bannerView: BannerView? = null

    override fun getView(): BannerView? {
        return bannerView
    }

    init {
        // Set during construction, before any request; revenue itself is reported from
        // onBannerShown.
        waitForPayments = true
    }

    override fun onBannerLoaded(bannerAdView: BannerView?) {
        onAdLoaded()
    }

    override fun onBannerShown(bannerAdView: BannerView?) {
        onAdRevenuePaid()
    }

    override fun onBannerClick(bannerAdView: BannerView?) {
        onAdClicked()
    }

    override fun onBannerFailedToLoad(bannerAdView: BannerView?, error: BannerErrorInfo?) {
        // The failed view is destroyed and forgotten before the failure is reported, so getView
        // returns null from then on.
        destroyMainThread(getView())
        bannerView = null
        if (error == null) {
            onAdFailedToLoad("Unknown error", 0)
        } else {
            if (error.errorCode == BannerErrorCode.NO_FILL) {
                onAdFailedToLoad(3)
            } else {
                onAdFailedToLoad(error.errorMessage, 0)
            }
        }
    }

    override fun onBannerLeftApplication(bannerAdView: BannerView?) {
    }

    override fun onDestroyMainThread(target: Any) {
        // The base handling runs first; only BannerView targets are destroyed here.
        super.onDestroyMainThread(target)
        if (target is BannerView) {
            target.destroy()
        }
    }

    override fun disposeAd() {
        super.disposeAd()
        destroyMainThread(getView())
        bannerView = null
    }

    override fun onRequestMainThread() {
        // A sizeId of 1 gives a leaderboard, 2 gives a 300 by 250 banner, and any other value
        // gives the standard size.
        val bannerSize = when (sizeId) {
            1 -> UnityBannerSize.getLeaderboard()
            2 -> UnityBannerSize(300, 250)
            else -> UnityBannerSize.getStandard()
        }
        val banner = BannerView(findActivity(), placementId, bannerSize)
        bannerView = banner
        banner.listener = this
        banner.load()
    }

    override fun requestAd() {
        requestMainThread()
    }
}
