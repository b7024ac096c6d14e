package com.velvovik.adapters

import androidx.annotation.Keep

import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.velvovik.adapters.exchange.InneractiveVideoAgent
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationInfo

/** Settings keys: "appId"; spots "interId", "rewardId". */
@Keep
class DTExchangeAdapter : MediationAdapter("DTExchange") {

    override val versionAndVerify: String
        get() = InneractiveAdManager.getVersion()

    override fun prepareSettings(info: MediationInfo) {
        if (appID.isEmpty()) appID = info.readSettings().optString("appId", "")
    }

    override fun initMain() {
        InneractiveAdManager.gdprConsent = privacySettings.hasConsentGDPR(net)
        // IAB US Privacy string, as Tapjoy sends it; unknown leaves it unset.
        InneractiveAdManager.usPrivacy = when (privacySettings.isOutSaleCCPA(net)) {
            true -> "1YY-"
            false -> "1YN-"
            else -> null
        }
        InneractiveAdManager.initialize(contextService.context, appID) { error ->
            if (error == null) onInitialized() else onInitialized(error.name)
        }
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return InneractiveVideoAgent(info.readSettings().interId("Id"), null)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return InneractiveVideoAgent(info.readSettings().rewardId("Id"), null)
    }
}
