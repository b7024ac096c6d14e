package com.velvovik.adapters

import androidx.annotation.Keep

import com.unity3d.ads.UnityAds
import com.velvovik.adapters.unity.UnityAdsAgent
import com.velvovik.adapters.unity.UnityBannerAgent
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.mediation.MediationInfo
import com.cleversolutions.ads.AdSize

/** Settings keys: "appId" (game id); placements "bannerId", "interId", "rewardId". */
@Keep
class UnityAdapter : MediationAdapter("Unity") {

    override val networkClass get() = UnityAds::class

    override fun prepareSettings(info: MediationInfo) {
        if (appID.isEmpty()) appID = info.readSettings().optString("appId", "")
    }

    override fun initMain() {
        UnityAds.gdprConsent = privacySettings.hasConsentGDPR(net)
        UnityAds.doNotSell = privacySettings.isOutSaleCCPA(net)
        UnityAds.childDirected = privacySettings.isAppliesCOPPA(net)
        UnityAds.initialize(contextService.context, appID) { onInitialized(it) }
    }

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        return UnityBannerAgent(info.readSettings().bannerId("Id"))
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return UnityAdsAgent(info.readSettings().interId("Id"))
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return UnityAdsAgent(info.readSettings().rewardId("Id"))
    }
}
