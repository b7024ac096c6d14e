/*
 * Sets up the Yandex network. initMain copies the GDPR, CCPA and COPPA answers into MobileAds
 * before initialize, and then reports completion through onInitialized without a result. Each init
 * method builds one agent from its ad unit id in the settings. Banners always go through the
 * native banner agent, whatever size is asked for.
 */
package com.velvovik.adapters

import androidx.annotation.Keep

import com.velvovik.adapters.yandex.YandexInterstitialAgent
import com.velvovik.adapters.yandex.YandexNativeBannerAgent
import com.velvovik.adapters.yandex.YandexRewardedAgent
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.mediation.MediationInfo
import com.cleversolutions.ads.AdSize
import com.yandex.mobile.ads.common.MobileAds

/** Settings keys: ad units "bannerId" (native banner), "interId", "rewardId". */
@Keep
class YandexAdapter : MediationAdapter("Yandex") {

    override val networkClass get() = MobileAds::class

    override fun initMain() {
        // These privacy values must be in place before initialize, because the SDK starts with
        // whatever they hold at that moment.
        MobileAds.userConsent = privacySettings.hasConsentGDPR(net)
        MobileAds.doNotSell = privacySettings.isOutSaleCCPA(net)
        MobileAds.ageRestricted = privacySettings.isAppliesCOPPA(net)
        MobileAds.initialize(contextService.context) { onInitialized() }
    }

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        // The size argument is ignored, and the native agent gets only the ad unit id.
        return YandexNativeBannerAgent(info.readSettings().bannerId("Id"))
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return YandexInterstitialAgent(info.readSettings().interId("Id"))
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return YandexRewardedAgent(info.readSettings().rewardId("Id"))
    }
}
