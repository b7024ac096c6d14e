package com.velvovik.adapters

import androidx.annotation.Keep
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.CASAppOpen
import com.google.android.gms.ads.MobileAds
import com.velvovik.adapters.admob.AdMobAppOpenAd
import com.velvovik.adapters.admob.BannerAgent
import com.velvovik.mediation.AppOpenAdAdapter
import com.velvovik.mediation.MediationAdapter
import com.velvovik.mediation.MediationBannerAgent
import com.velvovik.mediation.MediationInfo

/**
 * Banners and app open ads. Settings keys: "bannerId" (banner ad unit id); the app open ad unit id
 * comes from the manager settings.
 */
@Keep
class AdMobAdapter : MediationAdapter("AdMob") {

    override val versionAndVerify: String
        get() = MobileAds.getVersion()

    override fun initBanner(info: MediationInfo, size: AdSize): MediationBannerAgent {
        return BannerAgent(info.readSettings().bannerId("Id"), false)
    }

    override fun initAppOpenAd(adUnitId: String, owner: CASAppOpen): AppOpenAdAdapter {
        return AdMobAppOpenAd(adUnitId)
    }
}
