package com.velvovik.adapters

import androidx.annotation.Keep
import com.velvovik.adapters.mytarget.MyTargetBiddingUnit
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.bidding.BiddingUnit
import com.cleversolutions.ads.AdSize
import com.my.target.ads.MyTargetView
import com.my.target.common.MyTargetManager
import com.my.target.common.MyTargetPrivacy

/**
 * Settings keys: "appID" (the bid's app id), "sspId" (the bid's ext.pid); slot ids (Int)
 * "bannerId", "interId", "rewardId": a type bids only with its slot; "native": true serves the
 * banner as a native ad. No waterfall: every ad comes from a bid.
 */
@Keep
class MyTargetAdapter : MediationAdapter("MyTarget") {
    var sspId = ""

    override val networkClass get() = MyTargetView::class

    override val verifyError: String?
        get() {
            if (appID.isEmpty()) return "App Id is empty"
            return null
        }

    override fun prepareSettings(info: MediationInfo) {
        val settings = info.readSettings()
        if (appID.isEmpty()) appID = settings.optString("appID", "")
        sspId = settings.optString("sspId", "")
    }

    override fun initMain() {
        MyTargetPrivacy.userConsent = privacySettings.hasConsentGDPR(net)
        MyTargetPrivacy.ccpaUserConsent = privacySettings.isOutSaleCCPA(net)?.not()
        MyTargetPrivacy.userAgeRestricted = privacySettings.isAppliesCOPPA(net)
        MyTargetManager.initSdk(contextService.context)
        onInitialized()
    }

    override fun initBidding(adType: Int, info: MediationInfo, adSize: AdSize?): BiddingUnit? {
        val settings = info.readSettings()
        val slotId = settings.optInt(
            when (adType) {
                1 -> "bannerId"
                2 -> "interId"
                else -> "rewardId"
            }
        )
        if (slotId <= 0) return null
        return MyTargetBiddingUnit(adType, info, slotId, adSize, this, settings.optBoolean("native"))
    }
}
