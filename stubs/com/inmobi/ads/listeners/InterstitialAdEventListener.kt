// Stand-in for the InMobi SDK (interstitial callbacks, all no-ops until overridden).
package com.inmobi.ads.listeners

import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiInterstitial

/**
 * This stub declares fewer callbacks than InMobi's interstitial listener, which also has
 * onAdWillDisplay and onUserLeftApplication.
 */
abstract class InterstitialAdEventListener {
    open fun onAdFetchSuccessful(interstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {}
    open fun onAdFetchFailed(interstitial: InMobiInterstitial, requestStatus: InMobiAdRequestStatus) {}
    open fun onAdLoadSucceeded(interstitial: InMobiInterstitial, adMetaInfo: AdMetaInfo) {}
    open fun onAdLoadFailed(interstitial: InMobiInterstitial, requestStatus: InMobiAdRequestStatus) {}
    open fun onAdDisplayed(interstitial: InMobiInterstitial, info: AdMetaInfo) {}
    open fun onAdDisplayFailed(interstitial: InMobiInterstitial) {}
    open fun onAdDismissed(interstitial: InMobiInterstitial) {}
    open fun onAdClicked(interstitial: InMobiInterstitial, params: Map<Any, Any>) {}
    open fun onRewardsUnlocked(interstitial: InMobiInterstitial, rewards: Map<Any, Any>) {}
}
