// Stand-in for the Yandex Mobile Ads SDK (interstitial ads): load and show of FullscreenAd.
package com.yandex.mobile.ads.interstitial

import android.app.Activity
import com.yandex.mobile.ads.common.AdEventListener
import com.yandex.mobile.ads.common.FullscreenAd

interface InterstitialAdEventListener : AdEventListener

class InterstitialAd(activity: Activity) : FullscreenAd() {
    fun setInterstitialAdEventListener(listener: InterstitialAdEventListener) {
        this.listener = listener
    }
}
