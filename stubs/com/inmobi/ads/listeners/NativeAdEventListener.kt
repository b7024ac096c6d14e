// Stand-in for the InMobi SDK (native ad callbacks, all no-ops until overridden).
package com.inmobi.ads.listeners

import com.inmobi.ads.AdMetaInfo
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiNative

abstract class NativeAdEventListener {
    open fun onAdLoadSucceeded(ad: InMobiNative, info: AdMetaInfo) {}
    open fun onAdLoadFailed(ad: InMobiNative, status: InMobiAdRequestStatus) {}
    open fun onAdImpression(ad: InMobiNative) {}
    open fun onAdClicked(ad: InMobiNative) {}
}
