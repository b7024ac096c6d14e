// Stand-in for the IronSource SDK (init and LevelPlay banner listeners).
package com.ironsource.mediationsdk.sdk

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.logger.IronSourceError

fun interface InitializationListener {
    /**
     * IronSource's own callback takes no argument, while this stub passes an error.
     */
    fun onInitializationComplete(error: IronSourceError?)
}

interface LevelPlayBannerListener {
    fun onAdLoaded(adInfo: AdInfo?)
    fun onAdLoadFailed(error: IronSourceError?)
    fun onAdClicked(adInfo: AdInfo?)
    fun onAdScreenPresented(adInfo: AdInfo?)
    fun onAdScreenDismissed(adInfo: AdInfo?)
    fun onAdLeftApplication(adInfo: AdInfo?)
}
