package com.velvovik.adapters

import androidx.annotation.Keep

import com.chartboost.sdk.Chartboost
import com.chartboost.sdk.Mediation
import com.velvovik.adapters.chartboost.ChartboostBannerAgent
import com.velvovik.adapters.chartboost.ChartboostInterstitialAgent
import com.velvovik.adapters.chartboost.ChartboostRewardedAgent
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.mediation.MediationInfo
import com.cleversolutions.ads.AdSize

/** Settings keys: "appId", "appSignature"; locations "bannerId", "interId", "rewardId". */
@Keep
class ChartboostAdapter : MediationAdapter("Chartboost") {
    private var appSignature = ""
    private val mediation by lazy { Mediation("velvovik", adapterVersion) }

    override val adapterVersion: String
        get() = "9.3.1.0"

    override val versionAndVerify: String
        get() = Chartboost.getSDKVersion()

    override fun prepareSettings(info: MediationInfo) {
        val settings = info.readSettings()
        if (appID.isEmpty()) appID = settings.optString("appId", "")
        appSignature = settings.optString("appSignature", "")
    }

    override fun initMain() {
        privacySettings.hasConsentGDPR(net)?.let { Chartboost.addDataUseConsent("GDPR", it) }
        privacySettings.isOutSaleCCPA(net)?.let { Chartboost.addDataUseConsent("CCPA", !it) }
        privacySettings.isAppliesCOPPA(net)?.let { Chartboost.addDataUseConsent("COPPA", it) }
        Chartboost.startWithAppId(contextService.context, appID, appSignature) { error ->
            if (error == null) onInitialized() else onInitialized(error.toString())
        }
    }

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        return ChartboostBannerAgent(info.readSettings().bannerId("Id"), mediation)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return ChartboostInterstitialAgent(info.readSettings().interId("Id"), mediation)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return ChartboostRewardedAgent(info.readSettings().rewardId("Id"), mediation)
    }
}
