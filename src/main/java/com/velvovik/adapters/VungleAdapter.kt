/*
 * Sets up the Vungle network for mediation. prepareSettings reads the app, publisher and end-point
 * ids from the settings. initMain copies the GDPR, CCPA and COPPA answers into the SDK before
 * starting it. Each waterfall init method builds an agent for its own placement id, and
 * interstitial and rewarded share VungleVideoAgent. initBidding builds a VungleBiddingUnit only
 * when "bidding" is true and the ad type is 1, 2 or 4, and that unit is given the ids that
 * prepareSettings stored in this adapter's fields.
 */
package com.velvovik.adapters

import androidx.annotation.Keep

import com.velvovik.adapters.vungle.VungleBiddingUnit
import com.velvovik.adapters.vungle.VungleNativeBannerAgent
import com.velvovik.adapters.vungle.VungleVideoAgent
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.bidding.BiddingUnit
import com.cleversolutions.ads.AdSize
import com.vungle.warren.Vungle

/**
 * Settings keys: "appId", "publisherId", "endPointId"; placements "bannerId", "interId",
 * "rewardId"; "bidding": true bids the placements through the exchange instead of the waterfall;
 * "native": true makes bid banners native (waterfall banners are always native).
 */
@Keep
class VungleAdapter : MediationAdapter("Vungle") {
    /**
     * Filled by prepareSettings, empty until then, and passed unchanged to every bidding unit
     * along with endPointId.
     */
    private var publisherId = ""
    private var endPointId = ""

    override val versionAndVerify: String
        get() = "6.12.1"

    override val networkClass get() = Vungle::class

    override fun prepareSettings(info: MediationInfo) {
        val settings = info.readSettings()
        // An app id that is already set is kept, so a repeat call from initBidding reads only the
        // publisher and end-point ids again.
        if (appID.isEmpty()) appID = settings.optString("appId", "")
        publisherId = settings.optString("publisherId", "")
        endPointId = settings.optString("endPointId", "")
    }

    override fun initMain() {
        // The privacy flags are assigned before Vungle.init so the SDK starts with them in place.
        Vungle.gdprConsent = privacySettings.hasConsentGDPR(net)
        Vungle.doNotSell = privacySettings.isOutSaleCCPA(net)
        Vungle.childDirected = privacySettings.isAppliesCOPPA(net)
        // The SDK's init result is passed straight to onInitialized.
        Vungle.init(appID, contextService.context) { onInitialized(it) }
    }

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        return VungleNativeBannerAgent(info.readSettings().bannerId("Id"), null)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return VungleVideoAgent(info.readSettings().interId("Id"), null)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return VungleVideoAgent(info.readSettings().rewardId("Id"), null)
    }

    /**
     * Settings without "bidding": true return null, which keeps the placements in the waterfall.
     * Any adType other than 1, 2 or 4 also returns null.
     */
    override fun initBidding(adType: Int, info: MediationInfo, adSize: AdSize?): BiddingUnit? {
        val settings = info.readSettings()
        if (!settings.optBoolean("bidding")) return null
        prepareSettings(info) // bids may be built before initialize reads the ids
        val placement = when (adType) {
            1 -> settings.bannerId("Id")
            2 -> settings.interId("Id")
            4 -> settings.rewardId("Id")
            else -> return null
        }
        // The "native" flag and versionAndVerify are passed into the unit with the ids and the
        // chosen placement.
        return VungleBiddingUnit(adType, info, placement, appID, publisherId, endPointId,
            versionAndVerify, settings.optBoolean("native"))
    }
}
