/*
 * Shows an IronSource LevelPlay banner and reports its loads, clicks and impressions to the
 * mediation agent. Only one LevelPlay banner may be active at a time: its layout is held as a weak
 * reference in IronSourceHelper, and requestAd() fails while that reference still resolves. On
 * load the agent keeps the AdInfo, uses its auction id as the creative identifier and registers
 * for impression data. destroyLayout() releases the SDK banner and the shared slot only if this
 * agent's view is the one held there. A MediationInfo set from outside overrides the reported
 * identifier and network name.
 */
package com.velvovik.adapters.ironsource

import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.mediation.MediationInfo
import com.cleversolutions.ads.AdError
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.impressionData.ImpressionData
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener
import java.lang.ref.WeakReference

internal class LevelPlayBannerAgent(id: String) :
    MediationBannerAgent(id),
    LevelPlayBannerListener,
    AdInfoProvider,
    ImpressionDataListener {

    private var bannerLayout: IronSourceBannerLayout? = null
    private var adInfo: AdInfo? = null
    private var mediationInfo: MediationInfo? = null

    init {
        waitForPayments = true
    }

    private fun destroyLayout() {
        // Returns at once when there is no view; if another layout holds the shared slot, nothing
        // is released.
        val bannerInstance = view ?: return
        if (IronSourceHelper.currentBannerRef()?.get() == bannerInstance) {
            IronSourceHelper.setCurrentBannerRef(null)
            IronSource.removeImpressionDataListener(this)
            // The SDK destroy call is skipped for a layout that is already destroyed.
            if (!bannerInstance.isDestroyed) {
                IronSource.destroyBanner(bannerInstance)
            }
        }
    }

    //region ImpressionDataListener
    override fun onImpressionSuccess(ad: ImpressionData) {
        // Impression data is reported together with the AdInfo stored at load time.
        IronSourceHelper.reportImpression(this, ad, adInfo)
    }

    //endregion

    //region AdInfoProvider

    override fun getAdInfo(): AdInfo? {
        return adInfo
    }

    override fun setMediationInfo(info: MediationInfo?) {
        // A null info makes getIdentifier and getNetwork fall back to their defaults.
        mediationInfo = info
    }
    //endregion

    //region AdListener
    override fun onAdLoaded(adInfo: AdInfo?) {
        this.adInfo = adInfo
        // The auction id of the loaded ad becomes the creative identifier, and impression data is
        // only listened for after a load.
        creativeIdentifier = adInfo?.auctionId
        IronSource.addImpressionDataListener(this)
        onAdLoaded()
    }

    override fun onAdLoadFailed(error: IronSourceError?) {
        IronSourceHelper.reportLoadError(this, error)
    }

    override fun onAdClicked(adInfo: AdInfo?) {
        onAdClicked()
    }

    override fun onAdScreenPresented(adInfo: AdInfo?) {}

    override fun onAdScreenDismissed(adInfo: AdInfo?) {}

    override fun onAdLeftApplication(adInfo: AdInfo?) {}

    //endregion

    //region MediationAgent

    override fun getIdentifier(): String? {
        return mediationInfo?.identifier ?: super.getIdentifier()
    }

    override fun getNetwork(): String {
        return mediationInfo?.net ?: "IronSource"
    }

    override fun requestAd() {
        // Clears AdInfo from an earlier load so a failed request does not report stale data.
        adInfo = null
        // The slot is taken while the weak reference still resolves; a layout that has been
        // collected or released through destroyLayout frees it.
        if (IronSourceHelper.currentBannerRef()?.get() != null) {
            onAdFailedToLoad("Instance already used", 0, 5000)
            return
        }

        val bannerLayout = IronSource.createBanner(findActivity(), IronSourceHelper.getBannerSize(this))
        bannerLayout.layoutParams = createLayoutParams()
        bannerLayout.setLevelPlayBannerListener(this)
        // The slot is claimed before loadBanner, so a second request made during loading is
        // refused.
        IronSourceHelper.setCurrentBannerRef(WeakReference(bannerLayout))
        IronSource.loadBanner(bannerLayout)
        this.bannerLayout = bannerLayout
    }

    override fun getView(): IronSourceBannerLayout? {
        return bannerLayout
    }

    override fun disposeAd() {
        // The base disposal runs first, then the shared slot and SDK banner are released before
        // the layout and AdInfo are cleared.
        super.disposeAd()
        destroyLayout()
        bannerLayout = null
        adInfo = null
    }

    override fun impressionComplete() {
        // After an impression the layout is released and the agent reports a load failure with
        // CODE_NOT_READY, so a new request is needed for the next banner.
        destroyLayout()
        onAdFailedToLoad("Impression done", AdError.CODE_NOT_READY, 0)
    }

    //endregion
}
