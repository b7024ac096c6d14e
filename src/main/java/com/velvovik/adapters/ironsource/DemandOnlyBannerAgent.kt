/*
 * Shows an IronSource demand-only banner for one instance id and relays the SDK's banner callbacks
 * to the mediation agent. requestAd() creates the layout, registers this agent as its listener and
 * loads it, and getView() returns that layout. A loaded flag, set only by the load callback,
 * decides whether the SDK banner is destroyed when the agent is disposed or after an impression.
 */
package com.velvovik.adapters.ironsource

import com.velvovik.mediation.MediationBannerAgent
import com.cleversolutions.ads.AdError
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerLayout
import com.ironsource.mediationsdk.demandOnly.ISDemandOnlyBannerListener
import com.ironsource.mediationsdk.logger.IronSourceError

internal class DemandOnlyBannerAgent(instanceId: String) : MediationBannerAgent(instanceId),
    ISDemandOnlyBannerListener {

    private var bannerLayout: ISDemandOnlyBannerLayout? = null
    /**
     * Set only in onBannerAdLoaded and cleared in destroyBanner, so each successful load leads to
     * at most one destroy call.
     */
    private var loaded = false

    private fun destroyBanner() {
        if (loaded) {
            loaded = false
            IronSource.destroyISDemandOnlyBanner(placementId)
        }
    }

    //region ISDemandOnlyBannerListener
    override fun onBannerAdClicked(instanceId: String?) {
        onAdClicked()
    }

    override fun onBannerAdLeftApplication(instanceId: String?) {}

    override fun onBannerAdLoadFailed(instanceId: String?, error: IronSourceError?) {
        IronSourceHelper.reportLoadError(this, error)
    }

    override fun onBannerAdLoaded(instanceId: String?) {
        loaded = true
        onAdLoaded()
    }

    override fun onBannerAdShown(instanceId: String?) {}
    //endregion

    //region MediationAgent

    override fun requestAd() {
        // The layout is sized by IronSourceHelper for this agent and loaded with the activity the
        // layout was created with.
        val bannerLayout = IronSource.createBannerForDemandOnly(findActivity(), IronSourceHelper.getBannerSize(this))
        bannerLayout.layoutParams = createLayoutParams()
        bannerLayout.setBannerDemandOnlyListener(this)
        IronSource.loadISDemandOnlyBanner(bannerLayout.activity, bannerLayout, placementId)
        this.bannerLayout = bannerLayout
    }

    override fun getView(): ISDemandOnlyBannerLayout? {
        return bannerLayout
    }

    override fun disposeAd() {
        // The base disposal runs first, then the SDK banner is destroyed if it loaded, then the
        // layout reference is dropped.
        super.disposeAd()
        destroyBanner()
        bannerLayout = null
    }

    override fun impressionComplete() {
        // After an impression the banner is destroyed and the agent reports a load failure with
        // CODE_NOT_READY, so it no longer holds a loaded ad.
        destroyBanner()
        onAdFailedToLoad("Impression done", AdError.CODE_NOT_READY, 0)
    }

    //endregion
}
