package com.velvovik.adapters

import androidx.annotation.Keep

import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAppOptions
import com.velvovik.adapters.adcolony.AdColonyBannerAgent
import com.velvovik.adapters.adcolony.AdColonyBiddingUnit
import com.velvovik.adapters.adcolony.AdColonyInterstitialAgent
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.bidding.BiddingUnit
import com.cleversolutions.ads.AdSize

/**
 * Settings keys: "appId", "publisherId", "sspId"; zones "bannerId", "interId", "rewardId";
 * "bidding": true bids the zones through the exchange instead of the waterfall.
 */
@Keep
class AdColonyAdapter : MediationAdapter("AdColony") {
    var appPublisherId = ""
    var sspId = ""

    override val versionAndVerify: String
        get() = AdColony.getSDKVersion()

    override fun prepareSettings(info: MediationInfo) {
        val settings = info.readSettings()
        if (appID.isEmpty()) appID = settings.optString("appId", "")
        appPublisherId = settings.optString("publisherId", "")
        sspId = settings.optString("sspId", "")
    }

    override fun initMain() {
        val options = AdColonyAppOptions()
        privacySettings.hasConsentGDPR(net)?.let { options.setOption("gdpr_consent", it) }
        privacySettings.isOutSaleCCPA(net)?.let { options.setOption("ccpa_opt_out", it) }
        privacySettings.isAppliesCOPPA(net)?.let { options.setOption("coppa", it) }
        if (AdColony.configure(contextService.context, options, appID)) onInitialized()
        else onInitialized("Configure failed")
    }

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        return AdColonyBannerAgent(info.readSettings().bannerId("Id"), null)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return AdColonyInterstitialAgent(info.readSettings().interId("Id"), false, null)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return AdColonyInterstitialAgent(info.readSettings().rewardId("Id"), true, null)
    }

    override fun initBidding(adType: Int, info: MediationInfo, adSize: AdSize?): BiddingUnit? {
        val settings = info.readSettings()
        if (!settings.optBoolean("bidding")) return null
        val zone = when (adType) {
            1 -> settings.bannerId("Id")
            2 -> settings.interId("Id")
            4 -> settings.rewardId("Id")
            else -> return null
        }
        return AdColonyBiddingUnit(adType, info, zone, this, adSize)
    }
}
