// Stand-in for the InMobi SDK (banner callbacks, all no-ops until overridden).
package com.inmobi.ads.listeners

import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner

/**
 * This stub declares fewer callbacks than InMobi's banner listener, which also reports display and
 * dismissal.
 */
abstract class BannerAdEventListener {
    open fun onAdFetchSuccessful(ad: InMobiBanner, info: AdMetaInfo) {}
    open fun onAdFetchFailed(ad: InMobiBanner, status: InMobiAdRequestStatus) {}
    open fun onAdLoadSucceeded(ad: InMobiBanner, info: AdMetaInfo) {}
    open fun onAdLoadFailed(ad: InMobiBanner, status: InMobiAdRequestStatus) {}
    open fun onAdClicked(ad: InMobiBanner, params: Map<Any, Any>) {}
}
