package com.velvovik.adapters

import androidx.annotation.Keep
import com.velvovik.adapters.inmobi.InMobiBidUnit
import com.velvovik.adapters.inmobi.InMobiBiddingUnit
import com.velvovik.adapters.inmobi.InMobiInterstitialAgent
import com.velvovik.adapters.inmobi.InMobiPrivacyHelper
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.bidding.BiddingUnit
import com.cleversolutions.ads.AdSize
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.sdk.InMobiSdk

/**
 * Settings keys: "accountId"; placement ids (Long) "bannerId", "interId", "rewardId";
 * "bidding": true bids through the SDK (banner, interstitial, rewarded); with "native": true the
 * banner bids as a native ad through the exchange. Interstitial and rewarded also serve waterfalls.
 */
@Keep
class InMobiAdapter : MediationAdapter("InMobi") {

    override val networkClass get() = InMobiInterstitial::class

    override val verifyError: String?
        get() {
            if (appID.isEmpty()) return "Account Id is empty"
            return null
        }

    override fun prepareSettings(info: MediationInfo) {
        if (appID.isEmpty()) appID = info.readSettings().optString("accountId", "")
    }

    override fun initMain() {
        InMobiSdk.init(contextService.context, appID, InMobiPrivacyHelper.toPrivacyString(privacySettings)) { error ->
            onInitialized(error?.message)
        }
    }

    override fun initBidding(adType: Int, info: MediationInfo, adSize: AdSize?): BiddingUnit? {
        val settings = info.readSettings()
        if (!settings.optBoolean("bidding")) return null
        return when (adType) {
            1 -> {
                val placement = settings.optLong("bannerId")
                if (settings.optBoolean("native")) {
                    InMobiBidUnit(1, info, placement, settings.optString("accountId"), adSize, true)
                } else InMobiBiddingUnit(1, info, placement)
            }
            2 -> InMobiBiddingUnit(2, info, settings.optLong("interId"))
            4 -> InMobiBiddingUnit(4, info, settings.optLong("rewardId"))
            else -> null
        }
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return InMobiInterstitialAgent(info.readSettings().optLong("interId"), null)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return InMobiInterstitialAgent(info.readSettings().optLong("rewardId"), null)
    }
}
