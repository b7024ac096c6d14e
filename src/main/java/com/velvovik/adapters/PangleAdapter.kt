package com.velvovik.adapters

import androidx.annotation.Keep

import com.bytedance.sdk.openadsdk.api.PAGSdk
import com.velvovik.adapters.pangle.PangleBannerAgent
import com.velvovik.adapters.pangle.PangleBiddingUnit
import com.velvovik.adapters.pangle.PangleInterstitialAgent
import com.velvovik.adapters.pangle.PangleNativeAgent
import com.velvovik.adapters.pangle.PangleRewardedAgent
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.bidding.BiddingUnit
import com.cleversolutions.ads.AdSize

/**
 * Settings keys: "appId"; slots "bannerId", "interId", "rewardId"; "native": true loads banners as
 * native ads; "bidding": true bids the slots client-side instead of the waterfall.
 */
@Keep
class PangleAdapter : MediationAdapter("Pangle") {

    override val networkClass get() = PAGSdk::class

    override fun prepareSettings(info: MediationInfo) {
        if (appID.isEmpty()) appID = info.readSettings().optString("appId", "")
    }

    override fun initMain() {
        PAGSdk.gdprConsent = privacySettings.hasConsentGDPR(net)
        PAGSdk.doNotSell = privacySettings.isOutSaleCCPA(net)
        PAGSdk.childDirected = privacySettings.isAppliesCOPPA(net)
        PAGSdk.init(contextService.context, appID) { onInitialized(it) }
    }

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        val settings = info.readSettings()
        return if (settings.optBoolean("native")) PangleNativeAgent(settings.bannerId("Id"))
        else PangleBannerAgent(settings.bannerId("Id"))
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return PangleInterstitialAgent(info.readSettings().interId("Id"))
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return PangleRewardedAgent(info.readSettings().rewardId("Id"))
    }

    override fun initBidding(adType: Int, info: MediationInfo, adSize: AdSize?): BiddingUnit? {
        val settings = info.readSettings()
        if (!settings.optBoolean("bidding")) return null
        val slot = when (adType) {
            1 -> settings.bannerId("Id")
            2 -> settings.interId("Id")
            4 -> settings.rewardId("Id")
            else -> return null
        }
        return PangleBiddingUnit(adType, info, slot, settings.optBoolean("native"))
    }
}
