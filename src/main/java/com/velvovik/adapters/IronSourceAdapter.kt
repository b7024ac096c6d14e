package com.velvovik.adapters

import androidx.annotation.Keep
import com.velvovik.adapters.ironsource.DemandOnlyBannerAgent
import com.velvovik.adapters.ironsource.IronSourceDemandOnlyListener
import com.velvovik.adapters.ironsource.LevelPlayBannerAgent
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.mediation.MediationInfo
import com.cleversolutions.ads.AdSize
import com.ironsource.mediationsdk.IronSource

/**
 * Settings keys: "appKey"; demand-only instance ids "bannerId", "interId", "rewardId";
 * "levelPlay": true serves the banner through LevelPlay instead of a demand-only instance.
 */
@Keep
class IronSourceAdapter : MediationAdapter("IronSource") {
    private val listener = IronSourceDemandOnlyListener()

    override val networkClass get() = IronSource::class

    override val verifyError: String?
        get() {
            if (appID.isEmpty()) return "App Key is empty"
            return null
        }

    override fun prepareSettings(info: MediationInfo) {
        if (appID.isEmpty()) appID = info.readSettings().optString("appKey", "")
    }

    override fun initMain() {
        privacySettings.hasConsentGDPR(net)?.let { IronSource.setConsent(it) }
        privacySettings.isOutSaleCCPA(net)?.let { IronSource.setMetaData("do_not_sell", it.toString()) }
        privacySettings.isAppliesCOPPA(net)?.let { IronSource.setMetaData("is_child_directed", it.toString()) }
        IronSource.setISDemandOnlyInterstitialListener(listener)
        IronSource.setISDemandOnlyRewardedVideoListener(listener)
        IronSource.init(contextService.context, appID) { error -> onInitialized(error?.errorMessage) }
    }

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        val settings = info.readSettings()
        val id = settings.bannerId("Id")
        return if (settings.optBoolean("levelPlay")) LevelPlayBannerAgent(id) else DemandOnlyBannerAgent(id)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return listener.createAgent(info.readSettings().interId("Id"), 2)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return listener.createAgent(info.readSettings().rewardId("Id"), 4)
    }
}
