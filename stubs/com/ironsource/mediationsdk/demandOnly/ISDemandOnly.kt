// Stand-in for the IronSource SDK (demand-only banner view and the demand-only listeners): the
// banner is a plain view; once on screen it reports shown, a tap reports a click.
package com.ironsource.mediationsdk.demandOnly

import android.app.Activity
import android.widget.FrameLayout
import com.ironsource.mediationsdk.IronSourceStub
import com.ironsource.mediationsdk.logger.IronSourceError

class ISDemandOnlyBannerLayout internal constructor(val activity: Activity) : FrameLayout(activity) {
    internal var listener: ISDemandOnlyBannerListener? = null
    internal var instanceId: String? = null

    init {
        // A tap on the layout reports a click, but this stub never calls
        // onBannerAdLeftApplication, which IronSource calls when a click takes the user out of the
        // app.
        setOnClickListener { listener?.onBannerAdClicked(instanceId) }
        IronSourceStub.onScreen(this) { listener?.onBannerAdShown(instanceId) }
    }

    fun setBannerDemandOnlyListener(listener: ISDemandOnlyBannerListener) {
        this.listener = listener
    }
}

interface ISDemandOnlyBannerListener {
    fun onBannerAdLoaded(instanceId: String?)
    fun onBannerAdLoadFailed(instanceId: String?, error: IronSourceError?)
    fun onBannerAdShown(instanceId: String?)
    fun onBannerAdClicked(instanceId: String?)
    fun onBannerAdLeftApplication(instanceId: String?)
}

interface ISDemandOnlyInterstitialListener {
    fun onInterstitialAdReady(instanceId: String?)
    fun onInterstitialAdLoadFailed(instanceId: String?, error: IronSourceError?)
    fun onInterstitialAdOpened(instanceId: String?)
    fun onInterstitialAdClosed(instanceId: String?)
    fun onInterstitialAdShowFailed(instanceId: String?, error: IronSourceError?)
    fun onInterstitialAdClicked(instanceId: String?)
}

interface ISDemandOnlyRewardedVideoListener {
    fun onRewardedVideoAdLoadSuccess(instanceId: String?)
    fun onRewardedVideoAdLoadFailed(instanceId: String?, error: IronSourceError?)
    fun onRewardedVideoAdOpened(instanceId: String?)
    fun onRewardedVideoAdRewarded(instanceId: String?)
    fun onRewardedVideoAdClosed(instanceId: String?)
    fun onRewardedVideoAdShowFailed(instanceId: String?, error: IronSourceError?)
    fun onRewardedVideoAdClicked(instanceId: String?)
}
